/*
 * Provides search, detail loading and stream links for a movie and series site by scraping its
 * HTML pages. Every page fetch goes through the shared fetch helper, and TukTukParser turns each
 * page into cards, page data or mirrors. Search turns parsed cards into movie or series results.
 * Load collects episodes, concurrently across season pages when they are listed, and decides
 * between a movie and a series. LoadLinks walks from the detail page through the watch page to the
 * player page, makes an Inertia partial request, and hands each returned mirror to WolfHosts
 * concurrently.
 */
package com.elvarex.cloudstream3.contentlayer.sources.tuktuk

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
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * TukTuk — Arabic movie & TV series source, scraped from its HTML pages.
 *
 * Playback follows the source's own watch flow plus the shared WolfStream host:
 *   detail page ──► watch page ──► player page ──► Inertia data.streams[].link
 *   ──► WolfStream host.
 */
class TukTukProvider : MainAPI(), BuiltInSource {
    companion object {
        const val NAME = "TukTuk"

        // Request timeout in seconds.
        private const val TIMEOUT_S = 15L
        /**
         * Caps how many linked season pages load fetches; any seasons past the first 30 are
         * dropped.
         */
        private const val MAX_SEASONS = 30
    }

    override var mainUrl = "https://tuktukhd.com"
    override var name = NAME
    override var lang = "ar"
    override val hasMainPage = false
    override val hasDownloadSupport = true

    override val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)

    /**
     * Both the URL and a non-null referer pass through EpisodeCards.asciiUrl; a null referer stays
     * null.
     */
    private suspend fun fetch(
        url: String,
        referer: String? = null,
    ) = app.get(EpisodeCards.asciiUrl(url), referer = referer?.let(EpisodeCards::asciiUrl), timeout = TIMEOUT_S)

    override suspend fun search(query: String): List<SearchResponse> {
        val q = query.trim()
        // The query is trimmed first, so " a " becomes "a" with length 1 and returns no results
        // without any request.
        if (q.length < 2) return emptyList()
        // The query is URL-encoded as UTF-8 into the s parameter of the site root.
        val res = fetch("$mainUrl/?s=${URLEncoder.encode(q, "UTF-8")}")
        return EpisodeCards
            .fold(TukTukParser.cards(res.text, res.url))
            .map { card ->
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
        val res = fetch(url)
        val page = TukTukParser.page(res.text, res.url)
        // A page whose parsed title is blank is treated as not a content page.
        if (page.title.isBlank()) return null
        val cleanTitle = EpisodeCards.withoutEpisode(page.title)

        // Without a season list the page's own episodes are used; otherwise the
        // episodes come from the linked season pages, fetched concurrently.
        val allEps: List<Pair<TukTukParser.Ep, Int>> =
            if (page.seasons.isEmpty()) {
                // With no season list, every episode gets the season named by the page heading.
                page.episodes.map { it to page.season }
            } else {
                // Each season page is fetched in its own async. A fetch or parse failure turns
                // that season into an empty list instead of failing the whole load, and awaitAll
                // keeps the order of page.seasons.
                val fromSeasons =
                    coroutineScope {
                        page.seasons
                            .take(MAX_SEASONS)
                            .map { season ->
                                async {
                                    runCatching {
                                        val r = fetch(season.url)
                                        TukTukParser.page(r.text, r.url).episodes.map { it to season.number }
                                    }.getOrElse { emptyList() }
                                }
                            }.awaitAll()
                            .flatten()
                    }
                // A season page can yield no episodes — fall back to any episodes
                // on the entry page.
                if (fromSeasons.isNotEmpty()) fromSeasons else page.episodes.map { it to page.season }
            }
        if (allEps.isEmpty()) {
            // A /series/ URL or a title naming a series without any episodes is
            // not a movie, so it resolves to null.
            val segment = URLDecoder.decode(url, "UTF-8")
            if (segment.contains("/series/") || EpisodeCards.namesSeries(page.title)) return null
            return newMovieLoadResponse(cleanTitle, url, TvType.Movie, url) {
                posterUrl = page.poster
                plot = page.plot
                year = page.year
            }
        }
        // distinctBy keeps the first pair for each episode URL. The sort then orders by season and
        // then by number, with unnumbered episodes last in their season through Int.MAX_VALUE. For
        // example, (s1, none), (s1, 2) and (s2, 1) end up as s1e2, then the s1 episode without a
        // number, then s2e1.
        val episodes =
            allEps
                .distinctBy { it.first.url }
                .sortedWith(compareBy({ it.second }, { it.first.number ?: Int.MAX_VALUE }))
                .map { (ep, season) ->
                    newEpisode(ep.url, {
                        this.season = season
                        this.episode = ep.number
                    }, false)
                }
        return newTvSeriesLoadResponse(cleanTitle, url, TvType.TvSeries, episodes) {
            posterUrl = page.poster
            plot = page.plot
            year = page.year
        }
    }

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean {
        val res = fetch(data)
        var page = TukTukParser.page(res.text, res.url)
        // When the fetched page has no player URL, its watch URL is followed with the first page
        // as referer. If that is missing too, or the watch page has no player URL either, no links
        // are produced.
        if (page.playerUrl == null) {
            val watchUrl = page.watchUrl ?: return false
            val watch = fetch(watchUrl, res.url)
            page = TukTukParser.page(watch.text, watch.url)
        }
        val playerUrl = page.playerUrl ?: return false

        // The player page supplies the XSRF cookie and the Inertia version; a
        // partial Inertia request then returns the server roster in data.streams.
        val boot = app.get(playerUrl, referer = "$mainUrl/", timeout = TIMEOUT_S)
        val xsrf = boot.cookies["XSRF-TOKEN"] ?: return false
        // The cookie value is URL-decoded before being sent back as the X-XSRF-TOKEN header.
        val xsrfDecoded = URLDecoder.decode(xsrf, "UTF-8")
        val version = TukTukParser.inertiaVersion(boot.text) ?: return false
        val jsonH =
            mapOf(
                "X-XSRF-TOKEN" to xsrfDecoded,
                "X-Inertia" to "true",
                "X-Inertia-Version" to version,
                "X-Inertia-Partial-Component" to "files/mirror/video",
                "X-Inertia-Partial-Data" to "streams",
                "X-Requested-With" to "XMLHttpRequest",
                "Accept" to "application/json",
            )
        // Sends the boot response's cookies so the session matches the XSRF token sent in the
        // headers.
        val partial =
            app.get(playerUrl, headers = jsonH, referer = playerUrl, cookies = boot.cookies, timeout = TIMEOUT_S)

        // Mirrors are resolved concurrently, and the result is true if at least one resolve call
        // returned true; an empty mirror list gives false.
        return coroutineScope {
            TukTukParser
                .mirrors(partial.text)
                .map { mirror ->
                    async { WolfHosts.resolve(mirror.link, playerUrl, mirror.label, subtitleCallback, callback) }
                }.awaitAll()
                .any { it }
        }
    }
}
