/*
 * Resolves a ResultEpisode's links by looking up its provider by apiName and having it load the
 * episode's data. Each link whose type is in sourceTypes goes to the callback, paired with a null
 * uri, and each subtitle is passed on as SubtitleData.
 */
package com.elvarex.cloudstream3.ui.player

import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.ui.result.ResultEpisode
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType

/** Resolves an episode's links through its provider (and the provider through the extractors). */
open class RepoLinkGenerator(episodes: List<ResultEpisode>) : VideoGenerator<ResultEpisode>(episodes) {
    override fun getId(index: Int): Int? = videos.getOrNull(index)?.id

    override suspend fun generateLinks(
        clearCache: Boolean,
        sourceTypes: Set<ExtractorLinkType>,
        callback: (Pair<ExtractorLink?, ExtractorUri?>) -> Unit,
        subtitleCallback: (SubtitleData) -> Unit,
        offset: Int,
        isCasting: Boolean,
    ): Boolean {
        val episode = videos.getOrNull(offset) ?: return false
        val api = APIHolder.getApiFromNameNull(episode.apiName) ?: return false
        var found = false
        api.loadLinks(episode.data, isCasting, { sub ->
            subtitleCallback(SubtitleData(sub.lang, sub.url, sub.headers))
        }) { link ->
            if (link.type in sourceTypes) {
                found = true
                callback(link to null)
            }
        }
        // False when the offset is out of range, the provider is unknown or every link was
        // filtered out.
        return found
    }
}
