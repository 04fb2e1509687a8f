/*
 * Gathers an episode's extractor links and subtitles for in-app download by running the repository
 * link generator over that single episode. Each result is appended to lists the caller owns. A
 * failure during generation comes back as a failed Result rather than being thrown.
 */
package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.ui.player.LOADTYPE_INAPP_DOWNLOAD
import com.elvarex.cloudstream3.ui.player.RepoLinkGenerator
import com.elvarex.cloudstream3.ui.player.SubtitleData
import com.elvarex.cloudstream3.ui.result.ResultEpisode
import com.elvarex.cloudstream3.utils.ExtractorLink

/** Collects the downloadable links and subtitles of one episode. */
private class ChooseQualityLinks(
    private val resultEp: ResultEpisode,
    private val links: MutableList<ExtractorLink>,
    private val subs: MutableList<SubtitleData>,
) {
    suspend operator fun invoke(): Result<Boolean> =
        runCatching {
            val gen = RepoLinkGenerator(listOf(resultEp))
            // Null links are skipped. The caller reads the filled lists after this returns.
            gen.generateLinks(
                true,
                LOADTYPE_INAPP_DOWNLOAD,
                { (link, _) -> link?.let { links += it } },
                { subs += it },
                0,
                false,
            )
        }
}

/** The details screen's quality picker gathers its links through [ChooseQualityLinks]. */
internal suspend fun collectLinks(
    resultEp: ResultEpisode,
    links: MutableList<ExtractorLink>,
    subs: MutableList<SubtitleData>,
) = ChooseQualityLinks(resultEp, links, subs)()
