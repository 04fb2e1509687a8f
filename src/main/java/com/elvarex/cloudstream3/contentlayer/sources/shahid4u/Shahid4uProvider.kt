/*
 * Searches the site, builds movie or series pages and finds playable links for one title. search
 * turns result cards into movie or series entries, and load turns a page URL into a movie or a
 * series. For series, the episodes come from the landing page and from the other seasons' pages,
 * fetched in parallel. Their URLs become the data that loadLinks turns into the watch view, whose
 * servers it resolves concurrently. Every request shares the same timeout, and fetch sends the
 * site root as the referer unless given another.
 */
package com.elvarex.cloudstream3.contentlayer.sources.shahid4u

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newMovieLoadResponse
import com.elvarex.cloudstream3.newMovieSearchResponse
import com.elvarex.cloudstream3.newTvSeriesLoadResponse
import com.elvarex.cloudstream3.newTvSeriesSearchResponse
import com.elvarex.cloudstream3.contentlayer.sources.common.BuiltInSource
import com.elvarex.cloudstream3.contentlayer.sources.common.EpisodeCards
import com.elvarex.cloudstream3.contentlayer.sources.common.WolfHosts
import com.elvarex.cloudstream3.utils.ExtractorLink
import java.net.URLEncoder
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Shahid4u source. Movies live under `/film/`; series pages link their other
 * seasons, whose pages are fetched to collect the full episode list.
 */
class Shahid4uProvider : MainAPI(), BuiltInSource {
    override val hasMainPage = false
    override var name = NAME
    override var mainUrl = "https://shaahiied4u.net"
    override var lang = "ar"
    override val hasDownloadSupport = true
    override val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)
    /**
     * Both the URL and the referer go through asciiUrl, so links parsed from pages can be
     * requested as they are.
     */
    private suspend fun fetch(url: String, referer: String = "$mainUrl/") =
        app.get(EpisodeCards.asciiUrl(url), referer = EpisodeCards.asciiUrl(referer), timeout = TIMEOUT_S)

    override suspend fun search(query: String): List<SearchResponse> {
        val q = query.trim()
        // Queries shorter than two characters after trimming return nothing and make no request,
        // so " a " gives an empty list.
        if (q.length < 2) return emptyList()
        val doc = fetch("$mainUrl/search?s=" + URLEncoder.encode(q, "UTF-8"))
        // The parser reads cards relative to the response URL, and fold runs before mapping; each
        // card's series flag alone chooses the result type.
        return EpisodeCards.fold(Shahid4uParser.cards(doc.text, doc.url)).map { card ->
            if (card.series) {
                newTvSeriesSearchResponse(card.title, card.url, TvType.TvSeries, false) {
                    posterUrl = card.poster
                }
            } else {
                newMovieSearchResponse(card.title, card.url, TvType.Movie, false) {
                    posterUrl = card.poster
                }
            }
        }
    }

    override suspend fun load(url: String): LoadResponse? {
        val doc = fetch(url)
        val info = Shahid4uParser.page(doc.text, doc.url)
        if (info.title.isBlank()) return null
        val title = EpisodeCards.withoutEpisode(info.title)
        // The landing page already lists its own season's episodes; that
        // season's link is only followed when the landing page has none.
        val landedSeason = Shahid4uParser.seasonOf(doc.text, info.title) ?: 1
        val landed = info.episodes.map { it to landedSeason }
        val fetched = coroutineScope {
            info.seasons
                .filter { it.number == null || it.number != landedSeason || landed.isEmpty() }
                .take(MAX_SEASONS)
                .map { season ->
                    async {
                        // A season whose fetch or parse throws adds no episodes instead of failing
                        // the whole load.
                        runCatching {
                            val next = fetch(season.url)
                            Shahid4uParser.page(next.text, next.url)
                                .episodes
                                .map { episode -> episode to (season.number ?: 1) }
                        }.getOrElse { emptyList() }
                    }
                }
                .awaitAll()
                .flatten()
        }
        // Dedupe by episode URL: an episode can be listed both on the landing
        // page and on a season page.
        val episodes = (landed + fetched).distinctBy { it.first.url }
            .sortedWith(compareBy({ it.second }, { it.first.number ?: Int.MAX_VALUE }))
            .map { (ep, s) ->
                newEpisode(ep.url) { season = s; episode = ep.number }
            }

        return if (episodes.isEmpty()) {
            // Without episodes, a page outside `/film/` whose title names a
            // series is dropped instead of being shown as a movie.
            if (!url.contains("/film/") && EpisodeCards.namesSeries(info.title)) return null
            // The page URL is the movie's data, which loadLinks later receives.
            newMovieLoadResponse(title, url, TvType.Movie, url) {
                posterUrl = info.poster
                plot = info.plot
            }
        } else {
            newTvSeriesLoadResponse(title, url, TvType.TvSeries, episodes) {
                posterUrl = info.poster
                plot = info.plot
            }
        }
    }

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean {
        // The watch view lists the player servers.
        val watchUrl = EpisodeCards.asciiUrl(Shahid4uParser.watchUrl(data))
        // The watch URL is sent as its own referer.
        val watch = app.get(watchUrl, referer = watchUrl, timeout = TIMEOUT_S)
        return coroutineScope {
            Shahid4uParser.servers(watch.text).map { server ->
                async {
                    // Relative server links redirect to the embed; read the target without following it.
                    val embed = if (server.url.startsWith("/"))
                        runCatching {
                            app.get(
                                EpisodeCards.originOf(watch.url) + server.url,
                                referer = watch.url,
                                cookies = watch.cookies,
                                allowRedirects = false,
                                timeout = TIMEOUT_S,
                            ).headers["location"]
                        }.getOrNull() ?: return@async false
                    else server.url
                    // Each server's result is true or false, so loadLinks returns true if at least
                    // one server resolves.
                    WolfHosts.resolve(embed, watch.url, server.name, subtitleCallback, callback)
                }
            }.awaitAll().any { it }
        }
    }

    companion object {
        const val NAME = "Shahid4u"
        /**
         * This is passed as the timeout of every request this source makes.
         */
        private const val TIMEOUT_S = 15L
        /**
         * This caps how many season pages one load fetches.
         */
        private const val MAX_SEASONS = 30
    }
}
