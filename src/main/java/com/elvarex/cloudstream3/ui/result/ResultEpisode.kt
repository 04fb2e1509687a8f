package com.elvarex.cloudstream3.ui.result

import com.elvarex.cloudstream3.TvType

/** One playable episode of a title as the player and the downloader take it; [data] is the provider's link data. */
data class ResultEpisode(
    val headerName: String,
    val name: String?,
    val poster: String?,
    val episode: Int,
    val seasonIndex: Int?,
    val season: Int?,
    val data: String,
    val apiName: String,
    val id: Int,
    val index: Int,
    val position: Long,
    val duration: Long,
    val score: Int?,
    val description: String?,
    val isFiller: Boolean?,
    val tvType: TvType,
    val parentId: Int,
    val videoWatchState: VideoWatchState,
)
