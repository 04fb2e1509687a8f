package com.elvarex.cloudstream3.contentlayer.sources.animeslayer

import com.elvarex.api.Log
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.ShowStatus
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.contentlayer.sources.common.BuiltInSource
import com.elvarex.cloudstream3.contentlayer.sources.common.RegionalListingSource
import com.elvarex.cloudstream3.newAnimeLoadResponse
import com.elvarex.cloudstream3.newAnimeSearchResponse
import com.elvarex.cloudstream3.utils.ExtractorLink
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Arabic anime source backed by the site's public JSON search API and a
 * shared [AnimeSlayerIndex] of known titles.
 *
 * Playback is not implemented: [loadLinks] returns no links.
 */
class AnimeSlayerProvider(
    /**
     * Index of known titles. Search results are added to it; listings,
     * stated facts and loads are answered from it.
     */
    val index: AnimeSlayerIndex,
    /**
     * The public-API fetch: returns the response body, or null.
     */
    private val fetch: suspend (String) -> String? = ::publicGet,
    /** Time budget for the live search call, in milliseconds. */
    private val liveSearchMs: Long = LIVE_SEARCH_MS,
) : MainAPI(), BuiltInSource, RegionalListingSource {
    override var name = NAME
    override var mainUrl = "https://animeslayer.to"
    override var lang = "ar"
    override val hasMainPage = false
    override val hasDownloadSupport = false
    override val supportedTypes = setOf(TvType.Anime, TvType.AnimeMovie, TvType.OVA)

    fun titleUrl(slug: String) = "$mainUrl/title/$slug"

    /** One live search call. Returns null when the API call failed or
     *  gave no body — as opposed to an empty list of matches. */
    suspend fun searchApi(query: String): List<AnimeSlayerParser.Item>? = try {
        // The query is form-encoded as UTF-8, so Arabic text and spaces survive in the URL; spaces
        // become "+".
        fetch("$mainUrl/api/search.php?q=${URLEncoder.encode(query, "UTF-8")}")
            ?.let(AnimeSlayerParser::parse)
    } catch (e: CancellationException) {
        // The timeout from withTimeoutOrNull in search, and any cancellation of the caller, must
        // pass through. The catch-all below would otherwise swallow them and turn them into a null
        // result.
        throw e
    } catch (e: Throwable) {
        Log.w(TAG, "Search API failed q='$query' err=${e.message}")
        null
    }

    fun toResponse(item: AnimeSlayerParser.Item): SearchResponse =
        newAnimeSearchResponse(item.title, titleUrl(item.slug), item.form.tvType, false) {
            posterUrl = item.poster
            year = item.year
        }

    override suspend fun search(query: String): List<SearchResponse> {
        val q = query.trim()
        // Trimmed queries shorter than 2 characters never reach the API or the index.
        if (q.length < 2) return emptyList()
        // Live search, bounded by liveSearchMs; whatever it returns is
        // added to the index, which then answers as well.
        val live = withTimeoutOrNull(liveSearchMs) { searchApi(q) }
        // On timeout or API failure, live is null, nothing is added, and the index alone answers.
        live?.let(index::add)
        // The index search runs after the add, so fresh live matches can appear twice. distinctBy
        // keeps the first copy, which keeps live order ahead of stored matches, and at most 20
        // results are returned.
        val stored = index.search(q)
        // Live results first, each replaced by its indexed copy when there
        // is one, then the index matches; de-duplicated by slug.
        return (live.orEmpty().map { index.find(it.slug) ?: it } + stored)
            .distinctBy { it.slug }
            .take(20)
            .map(::toResponse)
    }

    /**
     * Listing pages for a path built by [listingPath], answered from the
     * index alone.
     */
    override suspend fun listingPage(path: String, page: Int): RegionalListingSource.ListingPage? {
        val (forms, yearFilter) = parseListingPath(path) ?: return null
        val result = index.page(forms, yearFilter, page)
        // An empty first page means there is nothing to list, so it returns null. An empty later
        // page is still returned, with no items.
        if (result.items.isEmpty() && page == 1) return null
        return RegionalListingSource.ListingPage(result.items.map(::toResponse), result.hasNext)
    }

    /**
     * The year the index holds for the item at [url].
     */
    override suspend fun statedFacts(url: String): RegionalListingSource.StatedFacts? {
        val item = slugOfUrl(url)?.let(index::find) ?: return null
        // Only the year is stated; the first fact is always null.
        return RegionalListingSource.StatedFacts(null, item.year)
    }

    private fun slugOfUrl(url: String): String? = AnimeSlayerParser.slugOf(url)

    /**
     * Looks the item up in the index; when it is missing, searches the
     * words of its slug, adds the results and looks again.
     */
    private suspend fun itemOf(url: String): AnimeSlayerParser.Item? {
        val slug = slugOfUrl(url) ?: return null
        index.find(slug)?.let { return it }
        // A failed call returns null. A successful search that does not contain this slug also
        // ends in null at the final lookup.
        val again = searchApi(AnimeSlayerParser.slugWords(slug)) ?: return null
        index.add(again)
        return index.find(slug)
    }

    override suspend fun load(url: String): LoadResponse? {
        val item = itemOf(url) ?: return null
        return newAnimeLoadResponse(
            item.title,
            titleUrl(item.slug),
            item.form.tvType,
            false,
        ) {
            posterUrl = item.poster
            year = item.year
            // When ongoing is unknown (null), the status stays unset.
            showStatus = when (item.ongoing) {
                true -> ShowStatus.Ongoing
                false -> ShowStatus.Completed
                null -> null
            }
        }
    }

    /**
     * Playback is not implemented; no links are returned.
     */
    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean = false

    companion object {
        private const val TAG = "WOLF.AnimeSlayer"
        const val NAME = "AnimeSlayer"
        const val ID = "animeslayer"

        /** Request timeout of [publicGet], in seconds. */
        private const val API_TIMEOUT_S = 10L

        /** The listing paths understood by [parseListingPath]. */
        const val SERIES_PATH = "series"
        const val MOVIES_PATH = "movies"
        const val SPECIALS_PATH = "specials"

        /** Default live-search budget; past it, search is answered from
         *  the index only. */
        const val LIVE_SEARCH_MS = 6000L

        /** Plain GET of the JSON API: the body on HTTP 200, otherwise null. */
        private suspend fun publicGet(url: String): String? {
            val r = app.get(
                url,
                headers = mapOf("Accept" to "application/json"),
                timeout = API_TIMEOUT_S,
            )
            // Any status other than 200 gives null, which searchApi reports as a failed call
            // rather than an empty match list.
            return if (r.code == 200) r.text else null
        }

        /** Builds a listing path, e.g. "movies?year=1998". */
        fun listingPath(base: String, year: Int?): String =
            if (year == null) base else "$base?year=$year"

        /** Splits a listing path into the forms it lists and its optional
         *  year filter; null for an unknown path. */
        fun parseListingPath(path: String): Pair<Set<AnimeSlayerParser.Form>, Int?>? {
            // For "/movies?year=1998&x=1" the route is "movies" and the year is 1998. With no
            // "year=", or a value like "year=abc", the filter is null and every year is listed.
            val route = path.trim('/').substringBefore('?')
            val year = path.substringAfter("year=", "").substringBefore('&').toIntOrNull()
            val forms = when (route) {
                SERIES_PATH -> setOf(AnimeSlayerParser.Form.SERIES)
                MOVIES_PATH -> setOf(AnimeSlayerParser.Form.MOVIE)
                SPECIALS_PATH -> setOf(AnimeSlayerParser.Form.SPECIAL)
                else -> return null
            }
            return forms to year
        }
    }
}
