/*
 * Turns one Arabic-language site's pages into the app's search results, series or movie details,
 * and playable links. Every page GET goes through fetch, while the two site API calls are posted
 * directly to the origin of the page being read, with an XMLHttpRequest header and that page as
 * referer. Markup parsing is left to LodynetParser and card helpers to EpisodeCards. The provider
 * only picks series or movie, pages in extra episodes and fans out server slots concurrently.
 * Nothing is stored between calls except the constant configuration.
 */
package com.elvarex.cloudstream3.contentlayer.sources.lodynet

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
import com.elvarex.nicehttp.NiceResponse
import java.net.URLEncoder
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Provider for Lodynet.
 *
 * Search scrapes the cards of `/search/<query>` with [LodynetParser] and
 * keeps those whose title matches the query.
 *
 * Load treats a page with episodes as a series when its URL is a
 * `/category/` one or its title names a series; everything else is a
 * movie. Further episodes behind a "more" button are paged in through
 * `RequestExpansion.php`.
 *
 * `loadLinks` resolves every server slot of the page through [WolfHosts];
 * encrypted slots get their embed from `RequestServerEmbed.php` first.
 */
class LodynetProvider : MainAPI(), BuiltInSource {
    override var name = NAME
    override var mainUrl = "https://lodynet.watch"
    override var lang = "ar"
    override val hasMainPage = false
    override val hasDownloadSupport = true
    override val supportedTypes =
        setOf(TvType.Movie, TvType.TvSeries, TvType.AsianDrama)

    /**
     * Sends each page GET through EpisodeCards.asciiUrl with the shared TIMEOUT_S, so search, load
     * and loadLinks request pages the same way.
     */
    private suspend fun fetch(url: String): NiceResponse =
        app.get(EpisodeCards.asciiUrl(url), timeout = TIMEOUT_S)

    // ─── Search ──────────────────────────────────────────────────────────

    override suspend fun search(query: String): List<SearchResponse> {
        val needle = query.trim()
        // Queries shorter than two characters after trimming return nothing without a request; " a
        // " trims to "a" and gives an empty list.
        if (needle.length < 2) return emptyList()
        // URLEncoder encodes spaces as '+', which a path segment would not read as a space, so
        // they become %20: "ab cd" gives /search/ab%20cd.
        val path = "/search/${
            URLEncoder.encode(needle, "UTF-8").replace("+", "%20")
        }"

        val response = fetch(mainUrl + path)
        // The final response URL, after any redirect, is passed along with the HTML, so cards are
        // parsed against the page actually served.
        val cards = LodynetParser.cards(response.text, response.url)
            .filter { LodynetParser.matchesQuery(it.title, needle) }

        // Each folded card's series flag picks a series or a movie result; the poster is copied in
        // both cases.
        return EpisodeCards.fold(cards).map { card ->
            if (card.series) {
                newTvSeriesSearchResponse(card.title, card.url, TvType.TvSeries) {
                    this.posterUrl = card.poster
                }
            } else {
                newMovieSearchResponse(card.title, card.url, TvType.Movie) {
                    this.posterUrl = card.poster
                }
            }
        }
    }

    // ─── Load ────────────────────────────────────────────────────────────

    override suspend fun load(url: String): LoadResponse? {
        val response = fetch(url)
        val page = LodynetParser.page(response.text, response.url)
        // A page whose parsed title is blank gives null instead of a response.
        if (page.title.isBlank()) return null
        val displayTitle = EpisodeCards.withoutEpisode(page.title)
        // Expansion requests and the episode links they return are built on this origin, taken
        // from the served URL.
        val origin = EpisodeCards.originOf(response.url)
        val episodes = page.episodes.toMutableList()

        // A "more" button pages in further episodes; a failed page counts
        // as an empty one and ends the paging.
        val more = page.moreButton
        if (more != null) {
            var indicator = more.indicator
            // Paging starts at the button's own indicator and allows at most MAX_MORE_PAGES posts;
            // an indicator of 2 permits pages 2 through 31.
            while (indicator < more.indicator + MAX_MORE_PAGES) {
                val batch = runCatching {
                    val expansion = app.post(
                        "$origin/wp-content/themes/Lodynet2020/Api/RequestExpansion.php",
                        headers = mapOf("X-Requested-With" to "XMLHttpRequest"),
                        referer = EpisodeCards.asciiUrl(response.url),
                        data = mapOf(
                            "indicator" to indicator.toString(),
                            "type" to more.type,
                            "id" to more.id,
                        ),
                        timeout = TIMEOUT_S,
                    )
                    LodynetParser.moreEpisodes(expansion.text, origin)
                }.getOrDefault(emptyList())
                episodes.addAll(batch)
                // Only a full batch of 20 continues, so a feed whose length is a multiple of 20
                // costs one extra request that comes back short or empty.
                if (batch.size < PAGE_SIZE) break
                indicator++
            }
        }

        // Both tests must hold. A page with episodes whose requested URL lacks /category/ and
        // whose title names no series is still returned as a movie.
        if (episodes.isNotEmpty() && ("/category/" in url || EpisodeCards.namesSeries(page.title))) {
            // All episodes share one season, read from the cleaned title and defaulting to 1 when
            // none is found.
            val seasonNumber = SiteTitleCleaner.clean(page.title).season ?: 1
            return newTvSeriesLoadResponse(
                displayTitle,
                url,
                TvType.TvSeries,
                episodes.distinctBy { it.url }
                    .sortedBy { it.number ?: Int.MAX_VALUE }
                    .map { ep ->
                        newEpisode(ep.url, {
                            this.season = seasonNumber
                            this.episode = ep.number
                            this.posterUrl = ep.cover
                        }, false)
                    },
            ) { this.posterUrl = page.cover }
        }

        // The movie's data is the page URL itself, so loadLinks fetches this same page again to
        // find its servers.
        return newMovieLoadResponse(displayTitle, url, TvType.Movie, url) {
            this.posterUrl = page.cover
        }
    }

    // ─── Links ───────────────────────────────────────────────────────────

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean {
        val response = fetch(data)
        val page = LodynetParser.page(response.text, response.url)
        val server = EpisodeCards.originOf(response.url)
        val referer = EpisodeCards.asciiUrl(response.url)

        // coroutineScope waits for every slot job; the result is true when at least one slot
        // produced a link.
        return coroutineScope {
            LodynetParser.servers(response.text).map { slot ->
                async {
                    // A slot's own embed is used first; only an encrypted slot with both a slot id
                    // and a post id asks the embed endpoint, and any other slot gets null.
                    val embed = slot.embed
                        ?: if (slot.encrypted && slot.id != null && page.postId != null) {
                        // A failed post or unparsable reply becomes null, so that slot yields
                        // false without stopping the others.
                        runCatching {
                            app.post(
                                "$server/wp-content/themes/Lodynet2020/Api/RequestServerEmbed.php",
                                headers = mapOf(
                                    "X-Requested-With" to "XMLHttpRequest",
                                    "Origin" to server,
                                ),
                                referer = referer,
                                data = mapOf("PostID" to page.postId, "ServerID" to slot.id),
                                timeout = TIMEOUT_S,
                            ).text.let(LodynetParser::embedFromEndpoint)
                        }.getOrNull()
                    } else {
                        null
                    }
                    if (embed == null) false
                    else WolfHosts.resolve(embed, referer, slot.name, subtitleCallback, callback)
                }
            }.awaitAll().any { it }
        }
    }

    companion object {
        const val NAME = "Lodynet"

        /** Episodes served per expansion page; a shorter page ends the feed. */
        private const val PAGE_SIZE = 20

        /** Ceiling on how many expansion pages one series load pulls. */
        private const val MAX_MORE_PAGES = 30

        /**
         * One timeout value shared by every GET and POST the provider makes.
         */
        private const val TIMEOUT_S = 15L
    }
}
