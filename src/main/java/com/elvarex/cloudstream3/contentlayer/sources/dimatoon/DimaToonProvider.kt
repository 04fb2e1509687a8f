package com.elvarex.cloudstream3.contentlayer.sources.dimatoon

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newMovieLoadResponse
import com.elvarex.cloudstream3.newTvSeriesLoadResponse
import com.elvarex.cloudstream3.newTvSeriesSearchResponse
import com.elvarex.cloudstream3.contentlayer.cartoons.CartoonLibrarySource
import com.elvarex.cloudstream3.contentlayer.cartoons.ListedCartoon
import com.elvarex.cloudstream3.contentlayer.sources.common.BuiltInSource
import com.elvarex.cloudstream3.contentlayer.sources.dimatoon.DimaToonParser.Franchise
import com.elvarex.cloudstream3.contentlayer.sources.dimatoon.DimaToonParser.Part
import com.elvarex.cloudstream3.contentlayer.sources.dimatoon.DimaToonParser.ParsedEpisode
import com.elvarex.cloudstream3.contentlayer.sources.dimatoon.DimaToonParser.Playable
import com.elvarex.cloudstream3.contentlayer.sources.dimatoon.DimaToonParser.Term
import com.elvarex.cloudstream3.contentlayer.sources.dimatoon.DimaToonParser.episodes
import com.elvarex.cloudstream3.contentlayer.sources.dimatoon.DimaToonParser.franchises
import com.elvarex.cloudstream3.contentlayer.sources.dimatoon.DimaToonParser.parseEpisode
import com.elvarex.cloudstream3.contentlayer.sources.dimatoon.DimaToonParser.poster
import com.elvarex.cloudstream3.contentlayer.sources.dimatoon.DimaToonParser.slugOf
import com.elvarex.cloudstream3.contentlayer.sources.dimatoon.DimaToonParser.splitPart
import com.elvarex.cloudstream3.contentlayer.sources.dimatoon.DimaToonParser.terms
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import com.elvarex.cloudstream3.utils.Qualities
import com.elvarex.cloudstream3.utils.loadExtractor
import com.elvarex.cloudstream3.utils.newExtractorLink
import java.net.URLEncoder
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Source for the DimaToon cartoon library, read through the site's WordPress REST API.
 *
 * - **Catalogue** is the `cartoon` taxonomy (a title = one term; each episode a
 *   `cartoon-episode`); terms are grouped into franchises of season parts.
 * - **Episodes** carry a playable target (a direct video and/or an embed) that
 *   [loadLinks] decodes and resolves.
 */
class DimaToonProvider : MainAPI(), BuiltInSource, CartoonLibrarySource {

    override var name = NAME
    override var mainUrl = "https://www.dima-toon.com"
    override var lang = "ar"
    override val hasDownloadSupport = true

    override val hasMainPage = false
    override val supportedTypes = setOf(TvType.Cartoon)

    /** WordPress REST API base. */
    private val apiBase get() = "$mainUrl/wp-json/wp/v2"

    // --- networking ----------------------------------------------------------

    /** Matching `cartoon` terms for [query]. */
    private suspend fun findTerms(query: String): List<Term> {
        val resp = app.get(
            "$apiBase/cartoon?per_page=50&_fields=$TERM_FIELDS&search=" + URLEncoder.encode(query, "UTF-8"),
            timeout = REQUEST_TIMEOUT_S,
        )
        return terms(resp.text)
    }

    // --- catalog -------------------------------------------------------------

    override suspend fun search(query: String): List<SearchResponse> {
        val q = query.trim()
        // Queries under two characters return nothing without any request.
        if (q.length < 2) return emptyList()
        val franchises = franchises(findTerms(q)).map { f ->
            // A franchise whose first found part is season 2 or later is refined by a
            // search on its clean title, which may turn up its earlier parts.
            val seasonLooksLikeSplit = f.parts.first().season != null && f.parts.first().season!! >= 2
            if (seasonLooksLikeSplit) {
                franchises(findTerms(f.title)).firstOrNull { it.title == f.title } ?: f
            } else {
                f
            }
        }
        // Two season parts of one franchise can both refine to the same full franchise, so results
        // are deduplicated by the franchise's first term.
        return franchises
            .distinctBy { it.first.term.id }
            .map { f ->
                newTvSeriesSearchResponse(f.title, f.first.term.link, TvType.Cartoon, false) {
                    posterUrl = poster(f.first.term)
                }
            }
    }

    override suspend fun load(url: String): LoadResponse? {
        val slug = slugOf(url) ?: return null
        val term = terms(
            app.get("$apiBase/cartoon?_fields=$TERM_FIELDS&slug=$slug", timeout = REQUEST_TIMEOUT_S).text,
        ).firstOrNull() ?: return null
        // Re-parse the franchise from the clean base title to catch continuation seasons
        // that aren't linked by the term name.
        val (base, season) = splitPart(term.name)
        // A title with no season suffix is loaded as a single part with no season.
        val franchise = if (season == null) {
            Franchise(base, listOf(Part(term, null)))
        } else {
            // This picks the franchise from the base-title search that contains this exact term.
            // If none does, it falls back to this term alone as one part.
            franchises(findTerms(base)).firstOrNull { fr -> fr.parts.any { it.term.id == term.id } }
                ?: Franchise(base, listOf(Part(term, season)))
        }
        // Parts are fetched concurrently. awaitAll keeps the franchise's part order, so episodes
        // stay grouped season by season. If any fetch throws, the other fetches are cancelled and
        // load throws.
        val byPart = coroutineScope {
            franchise.parts
                .map { part -> async { part.season to episodesOf(part.term.id) } }
                .awaitAll()
        }
        // Within a part, numbered episodes come first and unnumbered ones last, with position + 1
        // as their number. For example, numbers [2, null, 1] sort to [1, 2, null] and become
        // episodes 1, 2, 3. A filled-in number can repeat a real one.
        val episodes = byPart.flatMap { (season, eps) ->
            eps.sortedBy { it.number ?: Int.MAX_VALUE }
                .mapIndexed { i, ep ->
                    newEpisode(ep.playable.encode()) {
                        this.name = ep.name
                        this.season = season
                        episode = ep.number ?: i + 1
                    }
                }
        }
        if (episodes.isEmpty()) return null
        // A movie franchise with several episodes is still shown as a series. The movie response
        // plays the single episode's data.
        return if (franchise.isMovie && episodes.size == 1) {
            newMovieLoadResponse(franchise.title, url, TvType.Movie, episodes.single().data) {
                posterUrl = poster(franchise.first.term)
            }
        } else {
            newTvSeriesLoadResponse(franchise.title, url, TvType.Cartoon, episodes) {
                posterUrl = poster(franchise.first.term)
            }
        }
    }

    /**
     * All cartoons on the site for the library's own search: pages the `cartoon`
     * taxonomy, groups franchise parts via the same [franchises] grouping this source
     * [load]s, and flags movies via [ListedCartoon.isMovie]. The `x-wp-totalpages`
     * header bounds the loop.
     */
    override suspend fun listCartoons(): List<ListedCartoon>? {
        val all = ArrayList<Term>()
        var page = 1
        // This caps the listing at 10 pages of 100, at most 1000 terms.
        while (page <= MAX_TERM_PAGES) {
            // Network exceptions are handled the same as an unsuccessful response.
            val resp = runCatching {
                app.get("$apiBase/cartoon?per_page=100&page=$page&_fields=$TERM_FIELDS", timeout = REQUEST_TIMEOUT_S)
            }.getOrNull()
            if (resp == null || !resp.isSuccessful) {
                // Null, not an empty list, tells the caller the catalogue could not be read at
                // all.
                if (page == 1) return null // first page failed = site unreachable
                break // later failure: keep what we have
            }
            all.addAll(terms(resp.text))
            // A missing or non-numeric header counts as one page, so paging stops here.
            val totalPages = resp.headers["x-wp-totalpages"]?.toIntOrNull() ?: 1
            if (page >= totalPages) break
            page++
        }
        return franchises(all).map { f ->
            ListedCartoon(
                url = f.first.term.link,
                title = f.title,
                poster = poster(f.first.term),
                movie = f.isMovie,
                episodes = f.parts.sumOf { it.term.count },
            )
        }.filter { it.url.isNotBlank() }
    }

    // --- episodes / servers --------------------------------------------------

    /** Every episode of a term, concatenated page by page; unparseable ones are dropped. */
    suspend fun episodesOf(termId: Int): List<ParsedEpisode> {
        val out = mutableListOf<ParsedEpisode>()
        var page = 1
        // Each term is capped at 10 pages of 100 episodes. Unlike listCartoons, request exceptions
        // propagate to the caller.
        while (page <= MAX_EPISODE_PAGES) {
            val resp = app.get(
                "$apiBase/cartoon-episode?cartoon=$termId&per_page=100&page=$page&_fields=id,title,link,content",
                timeout = REQUEST_TIMEOUT_S,
            )
            // An unsuccessful page ends paging with the episodes gathered so far. On page 1 that
            // gives an empty list.
            if (!resp.isSuccessful) break
            episodes(resp.text).mapNotNullTo(out) { parseEpisode(it) }
            val totalPages = resp.headers["x-wp-totalpages"]?.toIntOrNull() ?: 1
            if (page >= totalPages) break
            page++
        }
        return out
    }

    // --- playback ------------------------------------------------------------

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean {
        // Data that does not decode yields no links.
        val playable = Playable.decode(data) ?: return false
        // The result is true if either the direct video was emitted or an extractor resolved the
        // embed. Both can be sent for one episode.
        var ok = false
        playable.video?.let { video ->
            callback(
                newExtractorLink(name, name, url = video, type = ExtractorLinkType.VIDEO) {
                    referer = "$mainUrl/"
                    quality = Qualities.Unknown.value
                },
            )
            ok = true
        }
        // Embeds are resolved by the registered extractors.
        playable.embed?.let { embed ->
            if (loadExtractor(embed, "$mainUrl/", subtitleCallback, callback)) ok = true
        }
        return ok
    }

    companion object {
        const val NAME = "DimaToon"

        // Page caps so a bad "total pages" header can't loop forever.
        private const val MAX_TERM_PAGES = 10
        private const val MAX_EPISODE_PAGES = 10

        // Term fields requested from the API.
        private const val TERM_FIELDS = "id,name,slug,count,link,description"
        private const val REQUEST_TIMEOUT_S = 15L
    }
}
