package com.elvarex.cloudstream3.utils.downloader

import com.elvarex.cloudstream3.TvType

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
}
