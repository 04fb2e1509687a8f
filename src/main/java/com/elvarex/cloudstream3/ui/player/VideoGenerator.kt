package com.elvarex.cloudstream3.ui.player

import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType

/** Link types the in-app downloader can save. */
val LOADTYPE_INAPP_DOWNLOAD: Set<ExtractorLinkType> = setOf(ExtractorLinkType.VIDEO)

/** Link types the in-app player can play. */
val LOADTYPE_INAPP: Set<ExtractorLinkType> = ExtractorLinkType.entries.toSet()

/** What the player plays: a list of [videos] and the links each one resolves to. */
abstract class VideoGenerator<T>(val videos: List<T>) {
    open val hasCache: Boolean = false
    open val canSkipLoading: Boolean = false

    /** The id the watch position of video [index] is kept under. */
    abstract fun getId(index: Int): Int?

    /** Resolves the links of the video at [offset]; true when at least one was delivered. */
    abstract suspend fun generateLinks(
        clearCache: Boolean,
        sourceTypes: Set<ExtractorLinkType>,
        callback: (Pair<ExtractorLink?, ExtractorUri?>) -> Unit,
        subtitleCallback: (SubtitleData) -> Unit,
        offset: Int = 0,
        isCasting: Boolean = false,
    ): Boolean
}
