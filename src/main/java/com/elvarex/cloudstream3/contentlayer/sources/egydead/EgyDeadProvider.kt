/*
 * Provides search, detail loading and link resolution for one streaming site, passing HTML parsing
 * to EgyDeadParser and host resolution to WolfHosts. Search and load requests go through site()
 * and fetch, which target the origin the main URL redirects to and cache it in site. load turns a
 * page into a movie or a series. For a series it may send one request per season, then merge,
 * deduplicate and sort the episode lists. loadLinks posts to the stored episode or movie URL and
 * resolves every listed server at the same time.
 */
package com.elvarex.cloudstream3.contentlayer.sources.egydead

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
import com.elvarex.nicehttp.NiceResponse
import java.net.URLEncoder
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * EgyDead: movie, series and episode pages handled by one provider. Parsing of
 * cards, pages, seasons and servers is [EgyDeadParser]'s; this keeps the pipeline.
 */
class EgyDeadProvider : MainAPI(), BuiltInSource {

    override var name = NAME
    override var mainUrl = "https://tv10.egydead.live"
    override var lang = "ar"
    override val hasMainPage = false
    override val hasDownloadSupport = true
    override val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)

    // Origin the main URL redirects to, resolved once; falls back to mainUrl on failure.
    @Volatile private var site: String? = null
    /**
     * The result is stored in site, including the mainUrl fallback after a failed request, so
     * later calls skip the request.
     */
    private suspend fun site(): String =
        site ?: (runCatching { EpisodeCards.originOf(app.get("$mainUrl/", timeout = TIMEOUT_S).url) }
            .getOrDefault(mainUrl)).also { site = it }

    /**
     * Every page fetch converts the URL with asciiUrl first and uses the shared 15-second timeout.
     */
    private suspend fun fetch(url: String): NiceResponse = app.get(EpisodeCards.asciiUrl(url), timeout = TIMEOUT_S)

    override suspend fun search(query: String): List<SearchResponse> {
        val q = query.trim()
        // A query shorter than two characters after trimming, such as " a ", returns no results
        // and sends no request.
        if (q.length < 2) return emptyList()
        val res = fetch("${site()}/?s=${URLEncoder.encode(q, "UTF-8")}")
        // Cards are parsed against res.url, the final URL after redirects, and passed through
        // EpisodeCards.fold. Each card then becomes a series or movie result according to its
        // series flag.
        return EpisodeCards.fold(EgyDeadParser.cards(res.text, res.url)).map { c ->
            if (c.series) newTvSeriesSearchResponse(c.title, c.url, TvType.TvSeries, false) { posterUrl = c.poster }
            else          newMovieSearchResponse(c.title, c.url, TvType.Movie, false) { posterUrl = c.poster }
        }
    }

    override suspend fun load(url: String): LoadResponse? {
        var res = fetch(url)
        var page = EgyDeadParser.page(res.text, res.url)
        // kind comes from the requested url, not res.url, so it stays the same after the season
        // hop below.
        val kind = EgyDeadParser.kindOf(url)
        // Accept an episode URL too: hop from an unlisted episode to its season page.
        if (kind == EgyDeadParser.Kind.Episode && page.episodes.isEmpty()) {
            page.seasonOfEpisode?.let {
                res = fetch(it)
                page = EgyDeadParser.page(res.text, res.url)
            }
        }
        // A blank title ends the load with null.
        if (page.title.isBlank()) return null
        val title = EpisodeCards.withoutEpisode(page.title)

        // A URL becomes a movie only when it is classified as Movie and the page has neither
        // episodes nor seasons. The url itself is the data later given to loadLinks.
        if (kind == EgyDeadParser.Kind.Movie && page.episodes.isEmpty() && page.seasons.isEmpty()) {
            return newMovieLoadResponse(title, url, TvType.Movie, url) {
                posterUrl = page.poster; plot = page.plot; year = page.year; tags = page.tags
            }
        }

        // The page we landed on carries its own episode list — credit it under its own season.
        val own = EgyDeadParser.seasonNumber(res.url, page.title) ?: 1
        val seasons = EgyDeadParser.oneVersionPerSeason(page.seasons, page.title)
        val eps: List<Pair<EgyDeadParser.Ep, Int>> = when {
            // No season nav: use the single linked season, or the page's own list.
            seasons.size <= 1 ->
                if (seasons.size == 1 && page.episodes.isEmpty())
                    // With exactly one linked season and no episodes here, that season page is
                    // fetched. Any failure gives an empty list, which makes load return null
                    // further down.
                    runCatching {
                        val s = seasons.first()
                        val r = fetch(s.url)
                        EgyDeadParser.page(r.text, r.url).episodes
                            .map { it to (s.number ?: 1) }
                    }.getOrDefault(emptyList())
                else page.episodes.map { it to own }
            // Season-nav page: one request per season, at most MAX_SEASONS of them.
            else -> coroutineScope {
                // take caps the requests at MAX_SEASONS. awaitAll keeps the nav order, so flatten
                // keeps the seasons in that order.
                seasons.take(MAX_SEASONS).map { nav ->
                    async {
                        // A nav entry pointing at the page already fetched reuses its episodes and
                        // sends no new request. Its number falls back to own, while other seasons
                        // fall back to 1.
                        if (nav.url == res.url)
                            page.episodes.map { it to (nav.number ?: own) }
                        else runCatching {
                            val r = fetch(nav.url)
                            EgyDeadParser.page(r.text, r.url)
                                .episodes.map { it to (nav.number ?: 1) }
                        }.getOrDefault(emptyList())
                    }
                }.awaitAll().flatten()
            }
        }
        if (eps.isEmpty()) return null
        // distinctBy keeps the first entry for each episode URL. Sorting by season and then by
        // number puts unnumbered episodes last within their season, for example (1,2), (1,null),
        // (2,1).
        val episodes = eps
            .distinctBy { it.first.url }
            .sortedWith(compareBy({ it.second }, { it.first.number ?: Int.MAX_VALUE }))
            .map { (e, s) -> newEpisode(e.url, { season = s; episode = e.number }, false) }

        return newTvSeriesLoadResponse(title, url, TvType.TvSeries, episodes) {
            posterUrl = page.poster; plot = page.plot; year = page.year; tags = page.tags
        }
    }

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean {
        val url = EpisodeCards.asciiUrl(data)
        // The post sends View=1 with the page as its own referer, and the server list is parsed
        // from the response HTML.
        val res = app.post(url, referer = url, data = mapOf("View" to "1"), timeout = TIMEOUT_S)
        // Resolve every server concurrently; true if any of them produced a link.
        return coroutineScope {
            // any is true if at least one resolve call returned true. An empty server list gives
            // false.
            EgyDeadParser.servers(res.text)
                .map { s -> async { WolfHosts.resolve(s.url, url, s.label, subtitleCallback, callback) } }
                .awaitAll().any { it }
        }
    }

    companion object {
        const val NAME = "EgyDead"
        /**
         * MAX_SEASONS limits the season pages fetched per load, and TIMEOUT_S is the timeout in
         * seconds for every request.
         */
        private const val MAX_SEASONS = 30
        private const val TIMEOUT_S = 15L
    }
}
