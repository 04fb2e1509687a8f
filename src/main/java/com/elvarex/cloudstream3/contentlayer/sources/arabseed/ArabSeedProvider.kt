/*
 * Provides a built-in movie and series source that searches one site, builds load responses from
 * its item pages and resolves playable links from its watch page. All requests go through fetch,
 * which rewrites URLs with EpisodeCards.asciiUrl and applies a fixed timeout. Search results and
 * item pages are parsed by ArabSeedParser, and each card or page is then classed as a movie or a
 * series. loadLinks fetches the item page again to find the watch page, then resolves every listed
 * server through WolfHosts at the same time.
 */
package com.elvarex.cloudstream3.contentlayer.sources.arabseed

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.contentlayer.sources.common.BuiltInSource
import com.elvarex.cloudstream3.contentlayer.sources.common.EpisodeCards
import com.elvarex.cloudstream3.contentlayer.sources.common.WolfHosts
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newMovieLoadResponse
import com.elvarex.cloudstream3.newMovieSearchResponse
import com.elvarex.cloudstream3.newTvSeriesLoadResponse
import com.elvarex.cloudstream3.newTvSeriesSearchResponse
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.nicehttp.NiceResponse
import java.net.URLEncoder
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * ArabSeed source: search via `?s=`, item and watch pages parsed by [ArabSeedParser],
 * player links resolved through [WolfHosts].
 */
class ArabSeedProvider : MainAPI(), BuiltInSource {
    companion object {
        const val NAME = "ArabSeed"

        /**
         * Passed as the timeout of every request made through fetch.
         */
        private const val TIMEOUT_S = 15L
    }

    override var name = NAME
    override var mainUrl = "https://arabseed.store"
    override var lang = "ar"
    override val hasMainPage = false
    override val hasDownloadSupport = true
    override val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)

    // GET with ASCII-safe URL and referer and a per-request timeout.
    private suspend fun fetch(url: String, referer: String? = null): NiceResponse =
        app.get(
            EpisodeCards.asciiUrl(url),
            referer = referer?.let(EpisodeCards::asciiUrl),
            timeout = TIMEOUT_S,
        )

    override suspend fun search(query: String): List<SearchResponse> {
        val intent = query.trim()
        // A query shorter than two characters after trimming returns an empty list with no
        // request; for example, " a " becomes "a" and is rejected.
        if (intent.length < 2) return emptyList()
        // Form encoding as UTF-8 turns spaces into "+" and non-ASCII letters into percent escapes.
        val url = mainUrl + "/?s=" + URLEncoder.encode(intent, "UTF-8")
        val response = fetch(url)
        // Cards are parsed against the URL the response reports. Each card's series flag picks the
        // kind of search response built for it.
        return EpisodeCards.fold(ArabSeedParser.cards(response.text, response.url)).map { card ->
            if (card.series) {
                newTvSeriesSearchResponse(card.title, card.url, TvType.TvSeries, false) {
                    this.posterUrl = card.poster
                }
            } else {
                newMovieSearchResponse(card.title, card.url, TvType.Movie, false) {
                    this.posterUrl = card.poster
                }
            }
        }
    }

    override suspend fun load(url: String): LoadResponse? {
        val response = fetch(url)
        val page = ArabSeedParser.page(response.text, response.url)
        // A page with a blank title yields null instead of a response.
        if (page.title.isBlank()) return null
        // A page counts as a series if it lists episodes or if EpisodeCards.namesSeries accepts
        // its title.
        val series = page.episodes.isNotEmpty() || EpisodeCards.namesSeries(page.title)
        if (!series) {
            // The item URL is both the response URL and the data that loadLinks later receives.
            return newMovieLoadResponse(page.title, url, TvType.Movie, url) {
                this.posterUrl = page.poster
                this.plot = page.plot
                this.year = page.year
                this.tags = page.tags
            }
        }
        val episodes =
            page.episodes.ifEmpty {
                // A series page with no episode list becomes one episode: the page itself,
                // numbered from its title.
                listOf(ArabSeedParser.Ep(url, EpisodeCards.episodeNumber(page.title)))
            }.sortedBy { it.number ?: Int.MAX_VALUE }.map { ep ->
                newEpisode(ep.url, {
                    this.episode = ep.number
                }, false)
            }
        return newTvSeriesLoadResponse(
            EpisodeCards.withoutEpisode(page.title),
            url,
            TvType.TvSeries,
            episodes,
        ) {
            this.posterUrl = page.poster
            this.plot = page.plot
            this.year = page.year
            this.tags = page.tags
        }
    }

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean {
        // The item page URL doubles as the referer for the watch page.
        val referer = EpisodeCards.asciiUrl(data)
        val itemPage = fetch(referer)
        val item = ArabSeedParser.page(itemPage.text, itemPage.url)
        // Without a parsed watch link, trailing slashes are dropped and "/watch/" is appended, so
        // ".../film-x/" becomes ".../film-x/watch/".
        val watchUrl = item.watchUrl ?: (referer.trimEnd('/') + "/watch/")
        val watch = fetch(watchUrl, referer)
        // Resolve every server in parallel; succeed if any of them produced a link.
        return coroutineScope {
            ArabSeedParser.servers(watch.text, watch.url)
                .map { server ->
                    val host = server.url.substringAfter("://").substringBefore('/')
                    val sourceTag = "${server.label} $host"
                    // coroutineScope waits for every resolution, and an exception thrown by one
                    // cancels the others and propagates from awaitAll.
                    async {
                        WolfHosts.resolve(
                            server.url,
                            watchUrl,
                            sourceTag,
                            subtitleCallback,
                            callback,
                        )
                    }
                }.awaitAll()
                .any { it }
        }
    }
}
