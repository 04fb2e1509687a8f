/*
 * Searches, loads and plays movies and series from one WordPress site. search trims the query,
 * fetches the site's search page and turns the parsed cards into movie or series results. load
 * fetches a title page, adds episodes from its other season pages fetched in parallel, and returns
 * a series, or a movie when no episodes are found. loadLinks goes from the title page to its watch
 * page, posts each listed server to Server.php in parallel to collect iframe sources, and hands
 * every distinct source to WolfHosts. Every request uses the same timeout.
 */
package com.elvarex.cloudstream3.contentlayer.sources.topcinema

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
import com.elvarex.cloudstream3.contentlayer.normalize.SiteTitleCleaner
import com.elvarex.cloudstream3.contentlayer.sources.common.BuiltInSource
import com.elvarex.cloudstream3.contentlayer.sources.common.EpisodeCards
import com.elvarex.cloudstream3.contentlayer.sources.common.WolfHosts
import com.elvarex.cloudstream3.utils.ExtractorLink

import java.net.URLEncoder

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * TopCinema, a WordPress site on the "movies2023" theme.
 *
 * Playback is `/watch/` → a list of `Server.php` calls → iframes, which
 * are passed to [WolfHosts] for resolution.
 */
class TopCinemaProvider : MainAPI(), BuiltInSource {

    override var name = NAME
    override var mainUrl = "https://web.topcinema.io"
    override var lang = "ar"

    override val hasMainPage = false          // search-driven source
    override val hasDownloadSupport = true
    override val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)

    // ---- Search -----------------------------------------------------------

    override suspend fun search(query: String): List<SearchResponse> {
        val q = query.trim()
        // Queries shorter than two characters after trimming return no results without a request,
        // so " a " becomes "a" and is rejected.
        if (q.length < 2) return emptyList()

        val response = app.get(
            "$mainUrl/search/?query=${URLEncoder.encode(q, "UTF-8")}&type=all",
            timeout = TIMEOUT_S
        )

        // Cards pass through EpisodeCards.fold before mapping, and each card's series flag alone
        // picks a series or a movie result.
        return EpisodeCards.fold(TopCinemaParser.cards(response.text, response.url)).map { card ->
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

    // ---- Load -------------------------------------------------------------

    override suspend fun load(url: String): LoadResponse? {
        val response = app.get(EpisodeCards.asciiUrl(url), timeout = TIMEOUT_S)
        // The parser is given the response's own URL, which can differ from the requested one,
        // along with the HTML.
        val page = TopCinemaParser.page(response.text, response.url)
        // A page with no readable title yields no load response at all.
        if (page.title.isBlank()) return null

        // The title names the current season when it can; otherwise season 1.
        val currentSeason = SiteTitleCleaner.clean(page.title).season ?: 1
        val current = page.episodes.map { it to currentSeason }
        // Keeps seasons with no number or a number other than the current one. When the current
        // page has no episodes, it keeps every season. Example: a season 2 page with episodes that
        // lists seasons 1, 2 and 3 fetches only 1 and 3. The same page without episodes fetches
        // all three.
        val others = page.seasons.filter {
            it.number == null || it.number != currentSeason || current.isEmpty()
        }

        // Every further season is its own page, requested in parallel; a failed
        // season contributes no episodes.
        val episodes = if (others.isEmpty()) current else current + coroutineScope {
            // At most MAX_SEASONS pages are requested, and coroutineScope returns only after every
            // one has finished.
            others.take(MAX_SEASONS).map { season ->
                async {
                    runCatching {
                        val seasonPage = app.get(EpisodeCards.asciiUrl(season.url), timeout = TIMEOUT_S)
                        // Episodes from a season entry without a number are tagged as season 1.
                        TopCinemaParser.page(seasonPage.text, seasonPage.url).episodes
                            .map { it to (season.number ?: 1) }
                    }.getOrElse { emptyList() }
                }
            }.awaitAll().flatten()
        }

        val name = EpisodeCards.withoutEpisode(page.title)
        // With no episodes, the title URL is both the page and the playback data that loadLinks
        // later receives.
        return if (episodes.isEmpty()) {
            // A page still naming an episode/season/part is not offered as a movie.
            if (EpisodeCards.namesSeries(page.title)) return null
            newMovieLoadResponse(name, url, TvType.Movie, url) {
                posterUrl = page.poster
                plot = page.plot
                year = page.year
                tags = page.tags
            }
        } else {
            // distinctBy keeps the first pair per URL, so the current page's season tag wins over
            // a repeat from another season page. Sorting is by season, then episode number, with
            // unnumbered episodes last. For example, (s1, none), (s1, 3), (s2, 1) sorts as s1 ep3,
            // s1 unnumbered, s2 ep1.
            val eps = episodes
                .distinctBy { (ep, _) -> ep.url }
                .sortedWith(compareBy({ it.second }, { it.first.number ?: Int.MAX_VALUE }))
                .map { (ep, season) ->
                    newEpisode(ep.url, {
                        this.name = ep.name.ifBlank { null }
                        this.season = season
                        episode = ep.number
                    }, false)
                }
            newTvSeriesLoadResponse(name, url, TvType.TvSeries, eps) {
                posterUrl = page.poster
                plot = page.plot
                year = page.year
                tags = page.tags
            }
        }
    }

    // ---- Playback ---------------------------------------------------------

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    ): Boolean {
        // The servers are listed on the watch page; follow its link, or fall back
        // to "<title url>/watch/".
        val title = app.get(EpisodeCards.asciiUrl(data), timeout = TIMEOUT_S)
        val titlePage = TopCinemaParser.page(title.text, title.url)
        // Example fallback: a title URL "…/movie/abc/" becomes "…/movie/abc/watch/", because the
        // trailing slash is trimmed first.
        val watchUrl = titlePage.watchUrl?.let(EpisodeCards::asciiUrl)
            ?: "${title.url.trimEnd('/')}/watch/"

        val watch = app.get(watchUrl, referer = title.url, timeout = TIMEOUT_S)
        // The POST endpoint is built on the watch page's origin, so it follows the host the watch
        // request ended on.
        val origin = EpisodeCards.originOf(watch.url)

        val servers = TopCinemaParser.servers(watch.text)

        // A server whose request fails or whose reply has no iframe becomes null and is dropped.
        // The list is a var so the fallback below can replace it.
        var embeds: List<Pair<String, String?>> = coroutineScope {
            servers.map { server ->
                async {
                    runCatching {
                        val text = app.post(
                            "$origin/wp-content/themes/movies2023/Ajaxat/Single/Server.php",
                            headers = mapOf("X-Requested-With" to "XMLHttpRequest"),
                            referer = watch.url,
                            data = mapOf("id" to server.id, "i" to server.index),
                            timeout = TIMEOUT_S
                        ).text
                        TopCinemaParser.iframeSrc(text)?.let { it to server.name }
                    }.getOrNull()
                }
            }.awaitAll().filterNotNull()
        }

        // No server list at all: take the player embedded in the watch page.
        if (embeds.isEmpty()) {
            // The embedded player carries no server name.
            TopCinemaParser.firstPlayer(watch.text)?.let { embeds = listOf(it to null) }
        }

        return coroutineScope {
            // Identical embed URLs are resolved only once, keeping the first server name seen.
            embeds.distinctBy { (embed, _) -> embed }.map { (embed, server) ->
                async {
                    WolfHosts.resolve(
                        embed,
                        watch.url,
                        server,
                        subtitleCallback,
                        callback
                    )
                }
            }.awaitAll().any { it }
        }
    }

    companion object {
        const val NAME = "TopCinema"

        /**
         * This value is in seconds and is passed to every GET and POST this class makes.
         */
        private const val TIMEOUT_S = 15L

        /** Upper bound on the further season pages fetched. */
        private const val MAX_SEASONS = 30
    }
}
