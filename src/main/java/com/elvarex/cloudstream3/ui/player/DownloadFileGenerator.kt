/*
 * Hands the player finished downloads as they are, with no network lookup: each ExtractorUri goes
 * out through the uri half of the callback. getId reads the download's own id, so the player saves
 * the watch position under that id.
 */
package com.elvarex.cloudstream3.ui.player

import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType

/** Plays downloaded files: each video is its own local uri. */
class DownloadFileGenerator(episodes: List<ExtractorUri>) : VideoGenerator<ExtractorUri>(episodes) {
    override val hasCache: Boolean = true
    override val canSkipLoading: Boolean = true

    override fun getId(index: Int): Int? = videos.getOrNull(index)?.id

    override suspend fun generateLinks(
        clearCache: Boolean,
        sourceTypes: Set<ExtractorLinkType>,
        callback: (Pair<ExtractorLink?, ExtractorUri?>) -> Unit,
        subtitleCallback: (SubtitleData) -> Unit,
        offset: Int,
        isCasting: Boolean,
    ): Boolean {
        // An offset past the list delivers nothing and returns false. Otherwise exactly one pair
        // goes out, with its link null.
        val video = videos.getOrNull(offset) ?: return false
        callback(null to video)
        return true
    }
}
