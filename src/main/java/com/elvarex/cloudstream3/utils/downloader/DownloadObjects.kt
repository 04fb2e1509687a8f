package com.elvarex.cloudstream3.utils.downloader

import android.net.Uri
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.ui.player.SubtitleData
import com.elvarex.cloudstream3.ui.result.ResultEpisode
import com.elvarex.cloudstream3.utils.ExtractorLink
import kotlinx.serialization.Serializable

/** What the download store keeps. */
object DownloadObjects {
    /** A title's header, kept under "download_header_cache/<parent id>": what resume and downloads show. */
    data class DownloadHeaderCached(
        val apiName: String,
        val url: String,
        val type: TvType,
        val name: String,
        val poster: String?,
        val cacheTime: Long,
        val id: Int,
    )

    /** One downloaded episode, kept under "download_episode_cache/<episode id>". */
    data class DownloadEpisodeCached(
        val name: String?,
        val poster: String?,
        val episode: Int?,
        val season: Int?,
        val id: Int,
        val parentId: Int,
        val cacheTime: Long,
    )

    /** Where an episode's file lies, kept under "download_info/<episode id>". */
    @Serializable
    data class DownloadedFileInfo(
        val totalBytes: Long,
        val relativePath: String,
        val displayName: String,
        val basePath: String? = null,
    )

    /** The file as it is on disk now. */
    data class DownloadedFileInfoResult(
        val fileLength: Long,
        val totalBytes: Long,
        val path: Uri,
    )

    /** A download asked for from a screen. */
    data class DownloadQueueItem(
        val resultEpisode: ResultEpisode,
        val isMovie: Boolean,
        val resultName: String,
        val tvType: TvType,
        val posterUrl: String?,
        val apiName: String,
        val resultId: Int,
        val resultUrl: String,
        val links: List<ExtractorLink>? = null,
        val subs: List<SubtitleData>? = null,
    ) {
        fun toWrapper(): DownloadQueueWrapper = DownloadQueueWrapper(this, null)
    }

    /** The episode a started download saves, as its resume package keeps it. */
    data class DownloadEpisodeMetadata(
        val id: Int,
        val parentId: Int,
        val mainName: String,
        val name: String?,
        val season: Int?,
        val episode: Int?,
        val poster: String?,
        val apiName: String,
        val type: TvType,
    )

    data class DownloadItem(val ep: DownloadEpisodeMetadata, val links: List<ExtractorLink>)

    /** What a stopped download needs to go on, kept under "download_resume_package/<episode id>". */
    data class DownloadResumePackage(val item: DownloadItem, val linkIndex: Int?) {
        fun toWrapper(): DownloadQueueWrapper = DownloadQueueWrapper(null, this)
    }

    /** One entry of the download queue: a new download or one going on from its resume package. */
    data class DownloadQueueWrapper(
        val downloadItem: DownloadQueueItem?,
        val resumePackage: DownloadResumePackage?,
        val isCurrentlyDownloading: Boolean = false,
    ) {
        val id: Int get() = downloadItem?.resultEpisode?.id ?: resumePackage!!.item.ep.id
    }
}
