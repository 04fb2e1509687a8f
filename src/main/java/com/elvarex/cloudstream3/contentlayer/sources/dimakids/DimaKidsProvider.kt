/*
 * Searches, loads and plays titles from one Arabic cartoon site through the MainAPI contract.
 * search queries the site's JSON search endpoint and, while that runs, looks up the best-matching
 * Arabic Wikipedia title; that title is used for a retry only when the direct search returns
 * nothing. DimaKidsParser turns each response body into cards, an alias, a page or a video URL.
 * load builds a movie or series response from a page, and loadLinks refetches a page URL to emit
 * one direct video link. Site requests and the emitted link share one headers map and the site
 * root as referer.
 */
package com.elvarex.cloudstream3.contentlayer.sources.dimakids

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.contentlayer.sources.common.BuiltInSource
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newMovieLoadResponse
import com.elvarex.cloudstream3.newMovieSearchResponse
import com.elvarex.cloudstream3.newTvSeriesLoadResponse
import com.elvarex.cloudstream3.newTvSeriesSearchResponse
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import com.elvarex.cloudstream3.utils.Qualities
import com.elvarex.cloudstream3.utils.newExtractorLink
import java.net.URLEncoder
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class DimaKidsProvider : MainAPI(), BuiltInSource {
    override var name = NAME
    override var mainUrl = "https://www.dimakids.com"
    override var lang = "ar"
    override val hasMainPage = false
    override val hasDownloadSupport = true
    override val supportedTypes = setOf(TvType.Cartoon, TvType.Movie)
    /**
     * The same map is attached to the emitted link in loadLinks, so playback requests carry the
     * same User-Agent as page fetches.
     */
    private val headers = mapOf("User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36")

    override suspend fun search(query: String): List<SearchResponse> = coroutineScope {
        val clean = query.trim()
        // Queries shorter than two characters after trimming return nothing and send no request.
        if (clean.length < 2) return@coroutineScope emptyList()
        // The Wikipedia lookup starts before the site search so both run concurrently; it is
        // cancelled once the direct search has results.
        val alias = async { arabicName(clean) }
        val direct = siteSearch(clean)
        if (direct.isNotEmpty()) {
            alias.cancel()
            return@coroutineScope direct.map { response(it, null) }
        }
        // No direct hits: retry with the Arabic title found on Wikipedia, then with its first two words
        val arabic = alias.await() ?: return@coroutineScope emptyList()
        // Example: a three-word alias "a b c" yields the terms "a b c" then "a b"; with two words
        // or fewer takeIf gives null, so only the full title is tried.
        arabic.arabic.split(' ').takeIf { it.size > 2 }?.take(2)?.joinToString(" ")
            .let { listOfNotNull(arabic.arabic, it) }
            .forEach { term ->
                val hits = runCatching { siteSearch(term) }.getOrNull().orEmpty()
                    .filter { DimaKidsParser.matchesAlias(it.title, arabic.arabic) }
                // The first term with matching hits wins, and the alias's Latin name is appended
                // to each of their titles.
                if (hits.isNotEmpty()) return@coroutineScope hits.map { response(it, arabic.latin) }
            }
        emptyList()
    }

    private suspend fun siteSearch(text: String): List<DimaKidsParser.Card> {
        val encoded = URLEncoder.encode(text, "UTF-8")
        val response = app.get(
            "$mainUrl/search_results.php?q=$encoded&ajax=1",
            headers = headers + ("Accept" to "application/json"),
            referer = "$mainUrl/",
            timeout = REQUEST_TIMEOUT_S,
        )
        // A non-success status gives an empty list, which search treats as no direct hits and
        // moves on to the alias path.
        return if (response.isSuccessful) DimaKidsParser.search(response.text, mainUrl, FILES) else emptyList()
    }

    private fun response(card: DimaKidsParser.Card, latin: String?): SearchResponse {
        // Example: title "X" with latin "Y" displays "X Y"; with latin null it stays "X".
        val display = listOfNotNull(card.title, latin).joinToString(" ")
        return if (card.isMovie) newMovieSearchResponse(display, card.url, TvType.Movie, false) { posterUrl = card.poster }
        else newTvSeriesSearchResponse(display, card.url, TvType.Cartoon, false) { posterUrl = card.poster }
    }

    /**
     * runCatching turns any request or parse exception into null, which makes search return an
     * empty list. srlimit=1 asks Wikipedia for its top result only.
     */
    private suspend fun arabicName(query: String): DimaKidsParser.Alias? = runCatching {
        val response = app.get(
            "$WIKI_API?action=query&format=json&list=search&srlimit=1&srprop=redirecttitle&srsearch=${URLEncoder.encode(query, "UTF-8")}",
            headers = mapOf("User-Agent" to WIKI_USER_AGENT, "Accept" to "application/json"),
            timeout = WIKI_TIMEOUT_S,
        )
        if (response.isSuccessful) DimaKidsParser.wikiAlias(response.text, query) else null
    }.getOrNull()

    override suspend fun load(url: String): LoadResponse? {
        // Only URLs the parser accepts as site pages are fetched; anything else yields null.
        if (!DimaKidsParser.isPageUrl(mainUrl, url)) return null
        val response = app.get(url, headers = headers, referer = "$mainUrl/", timeout = REQUEST_TIMEOUT_S)
        if (!response.isSuccessful) return null
        val page = DimaKidsParser.page(response.text, mainUrl) ?: return null
        // A page is a movie when its URL is a movie URL or it lists no episodes. Such a page needs
        // a video, and its own URL becomes the data handed to loadLinks.
        return if (DimaKidsParser.isMovieUrl(url) || page.episodes.isEmpty()) {
            if (page.video == null) return null
            newMovieLoadResponse(page.title, url, TvType.Movie, url) { posterUrl = page.poster; this.plot = page.plot }
        } else {
            newTvSeriesLoadResponse(
                page.title,
                url,
                TvType.Cartoon,
                page.episodes.map { newEpisode(it.url, { name = "الحلقة ${it.number}"; episode = it.number }, false) }
            ) { posterUrl = page.poster; this.plot = page.plot }
        }
    }

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean {
        if (!DimaKidsParser.isPageUrl(mainUrl, data)) return false
        val response = app.get(data, headers = headers, referer = "$mainUrl/", timeout = REQUEST_TIMEOUT_S)
        if (!response.isSuccessful) return false
        // When the page has no video, callback is never called and false is returned.
        val video = DimaKidsParser.video(response.text) ?: return false
        callback(newExtractorLink(
            source = name,
            name = name,
            url = video,
            type = ExtractorLinkType.VIDEO,
        ) {
            referer = "$mainUrl/"
            quality = Qualities.Unknown.value
            // The qualifier is needed because inside the builder a bare `headers` names the link's
            // own property.
            headers = this@DimaKidsProvider.headers
        })
        return true
    }

    companion object {
        const val NAME = "DimaKids"
        private const val FILES = "https://files.dimakids.com"
        private const val WIKI_API = "https://ar.wikipedia.org/w/api.php"
        private const val WIKI_USER_AGENT = "WOLF-TV/2.1 (Android; DimaKids title lookup)"
        /**
         * Passed as the timeout argument of app.get: site requests get 15, the Wikipedia lookup
         * 10.
         */
        private const val REQUEST_TIMEOUT_S = 15L
        private const val WIKI_TIMEOUT_S = 10L
    }
}
