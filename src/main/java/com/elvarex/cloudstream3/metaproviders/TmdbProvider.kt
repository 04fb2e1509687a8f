/*
 * Searches and loads movie and series metadata from the TMDB API. Both paths go through api, which
 * fetches a path under the API root and parses the body as a JSON object. search maps multi-search
 * results to responses addressed by TMDB page URLs. When enabled, load takes the id back out of
 * such a URL and fetches the details. For a series, it also fetches each numbered season and
 * encodes a TmdbLink as each episode's data.
 */
package com.elvarex.cloudstream3.metaproviders

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.json
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newMovieLoadResponse
import com.elvarex.cloudstream3.newMovieSearchResponse
import com.elvarex.cloudstream3.newTvSeriesLoadResponse
import com.elvarex.cloudstream3.newTvSeriesSearchResponse
import java.net.URLEncoder
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** What an episode (or a movie) of a TMDB title plays: the ids a link source looks it up by. */
@Serializable
data class TmdbLink(
    val tmdbID: Int? = null,
    val season: Int? = null,
    val episode: Int? = null,
)

/** One page of search results. */
data class SearchResponseList(val items: List<SearchResponse>, val hasNext: Boolean)

/**
 * Titles and their metadata from TMDB (api.themoviedb.org/3); a subclass adds the links.
 * Titles are addressed by their TMDB page URL; each episode's data is a [TmdbLink] as JSON.
 */
open class TmdbProvider : MainAPI() {
    /** Whether [load] answers with TMDB's own metadata and episodes. */
    open val useMetaLoadResponse = false

    override val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)

    /**
     * A non-success status gives null. A body that is not a JSON object throws instead.
     */
    private suspend fun api(path: String): JsonObject? {
        val response = app.get("$API$path", timeout = TIMEOUT_S)
        if (!response.isSuccessful) return null
        return json.parseToJsonElement(response.text).jsonObject
    }

    /**
     * Blank values count as missing, so an empty or whitespace-only title gives null and drops the
     * item that needed it.
     */
    private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

    /**
     * Takes the first four characters of a date: "2019-05-03" gives 2019. A missing date, or one
     * whose first four characters are not a number, gives null.
     */
    private fun JsonObject.yearOf(key: String): Int? = string(key)?.take(4)?.toIntOrNull()

    /**
     * Prefixes the image base URL to a TMDB file path; a null path stays null.
     */
    private fun image(path: String?): String? = path?.let { "$IMAGES$it" }

    /**
     * Returns only the first page. A failed request gives an empty list here instead of null.
     */
    override suspend fun search(query: String): List<SearchResponse> = search(query, 1)?.items.orEmpty()

    /** Movies and series matching [query], one TMDB page at a time. */
    suspend fun search(query: String, page: Int): SearchResponseList? {
        val answer = api("/search/multi?query=${URLEncoder.encode(query, "UTF-8")}&page=$page") ?: return null
        val items = answer["results"]?.jsonArray.orEmpty().mapNotNull { element ->
            val item = element.jsonObject
            // Results without an integer id are dropped. So are movies without a title, series
            // without a name, and any other media_type.
            val id = item["id"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
            when (item.string("media_type")) {
                "movie" -> newMovieSearchResponse(item.string("title") ?: return@mapNotNull null, "$SITE/movie/$id", TvType.Movie, false) {
                    this.id = id
                    posterUrl = image(item.string("poster_path"))
                    year = item.yearOf("release_date")
                }
                "tv" -> newTvSeriesSearchResponse(item.string("name") ?: return@mapNotNull null, "$SITE/tv/$id", TvType.TvSeries, false) {
                    this.id = id
                    posterUrl = image(item.string("poster_path"))
                    year = item.yearOf("first_air_date")
                }
                else -> null
            }
        }
        // Without total_pages the current page counts as the last, so hasNext is false. On page 2
        // of 5, hasNext is true.
        val pages = answer["total_pages"]?.jsonPrimitive?.intOrNull ?: page
        return SearchResponseList(items, page < pages)
    }

    override suspend fun load(url: String): LoadResponse? {
        // Unless a subclass sets useMetaLoadResponse, load always returns null.
        if (!useMetaLoadResponse) return null
        // The id is the last path segment, after any trailing slash is trimmed, so /tv/1399/ gives
        // 1399. A non-numeric segment returns null.
        val id = url.trimEnd('/').substringAfterLast('/').toIntOrNull() ?: return null
        // Any URL without /movie/ is treated as a series.
        val movie = url.contains("/movie/")
        val details = api(if (movie) "/movie/$id" else "/tv/$id") ?: return null
        val tags = details["genres"]?.jsonArray.orEmpty().mapNotNull { it.jsonObject.string("name") }
        if (movie) {
            // A movie's data is a TmdbLink with only tmdbID set; season and episode stay null.
            return newMovieLoadResponse(details.string("title") ?: return null, url, TvType.Movie, link(TmdbLink(id))) {
                posterUrl = image(details.string("poster_path"))
                backgroundPosterUrl = image(details.string("backdrop_path"))
                year = details.yearOf("release_date")
                plot = details.string("overview")
                this.tags = tags
            }
        }
        // Season 0 holds the specials; the episodes are the numbered seasons'.
        val seasons = details["seasons"]?.jsonArray.orEmpty()
            .mapNotNull { it.jsonObject["season_number"]?.jsonPrimitive?.intOrNull }
            .filter { it > 0 }
        // Seasons are fetched one after another. A season whose request fails adds no episodes
        // instead of failing the load.
        val episodes = seasons.flatMap { season ->
            api("/tv/$id/season/$season")?.get("episodes")?.jsonArray.orEmpty().map { element ->
                val ep = element.jsonObject
                // An episode without an integer episode_number throws here, which ends the whole
                // load.
                val number = ep["episode_number"]!!.jsonPrimitive.int
                // The episode's data carries the id, the season and this episode's number, in the
                // same JSON form link gives a movie.
                newEpisode(link(TmdbLink(id, season, number)), {
                    name = ep.string("name")
                    this.season = season
                    episode = number
                    posterUrl = image(ep.string("still_path"))
                }, false)
            }
        }
        return newTvSeriesLoadResponse(details.string("name") ?: return null, url, TvType.TvSeries, episodes) {
            posterUrl = image(details.string("poster_path"))
            backgroundPosterUrl = image(details.string("backdrop_path"))
            year = details.yearOf("first_air_date")
            plot = details.string("overview")
            this.tags = tags
        }
    }

    /**
     * Produces the JSON string stored as a movie's or an episode's data.
     */
    private fun link(link: TmdbLink): String = json.encodeToString(TmdbLink.serializer(), link)

    companion object {
        private const val API = "https://api.themoviedb.org/3"
        private const val SITE = "https://www.themoviedb.org"
        private const val IMAGES = "https://image.tmdb.org/t/p/w500"
        // Timeout passed to every api request.
        private const val TIMEOUT_S = 15L
    }
}
