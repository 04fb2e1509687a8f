/*
 * Per-episode view data pairing a UnifiedEpisode with title, progress, playback and download
 * fields; defaults give position zero, unwatched, no download state, zero percent, one source and
 * zero download sources.
 */
package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.contentlayer.model.UnifiedEpisode

data class AnimeTvEpisodeUi(
    val episode: UnifiedEpisode,
    val title: String,
    val episodeNumber: Int?,
    val progress: Float,
    val positionMs: Long = 0L,
    val watched: Boolean = false,
    val canPlay: Boolean,
    val canDownload: Boolean,
    val resultEpisodeId: Int?,
    val downloadState: AnimeTvDownloadUiState = AnimeTvDownloadUiState.None,
    val downloadPercent: Int = 0,
    val sourceCount: Int = 1,
    val downloadSourceCount: Int = 0,
)
