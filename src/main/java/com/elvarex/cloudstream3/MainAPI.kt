/*
 * Defines what a provider must supply and the objects it hands back. A MainAPI subclass answers
 * getMainPage and search with SearchResponse items, turns one item's url into a LoadResponse in
 * load, and reports each playable link and subtitle through the callbacks of loadLinks. The new…
 * extension builders construct these objects and then run an initializer block on them. The search
 * and episode builders also pass the url through fixUrl unless told not to; the load-response
 * builders keep it as given. The Jackson mapper and the kotlinx Json declared here are both set to
 * skip fields they do not know.
 */
package com.elvarex.cloudstream3

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.kotlin.kotlinModule
import com.elvarex.cloudstream3.utils.ExtractorLink
import kotlinx.serialization.json.Json
import okhttp3.Interceptor

/** Jackson, for the key store and the providers' JSON. */
val mapper: JsonMapper = JsonMapper.builder().addModule(kotlinModule())
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).build()

/** A subtitle track a provider found, with the headers its request needs. */
class SubtitleFile(val lang: String, val url: String) {
    // Starts empty; a provider sets it in the newSubtitleFile initializer when the track's request
    // needs extra headers.
    var headers: Map<String, String> = emptyMap()
}

/**
 * Builds the file and runs the initializer on it before returning it, so headers can be set in the
 * same expression.
 */
fun newSubtitleFile(lang: String, url: String, initializer: SubtitleFile.() -> Unit = {}): SubtitleFile =
    SubtitleFile(lang, url).apply(initializer)

/** The kotlinx JSON the providers and stores share. */
val json = Json { ignoreUnknownKeys = true }

/**
 * Dubbed carries id 1 and Subbed id 0; AnimeLoadResponse keys its episode lists by these values.
 */
enum class DubStatus(val id: Int) {
    Dubbed(1),
    Subbed(0),
}

enum class ShowStatus {
    Completed,
    Ongoing,
}

/** One section of a provider's main page: its [name] and what [MainAPI.getMainPage] needs to load it. */
data class MainPageData(val name: String, val data: String, val horizontalImages: Boolean = false)

/** Main-page sections from (data to name) pairs. */
fun mainPageOf(vararg elements: Pair<String, String>): List<MainPageData> =
    elements.map { (data, name) -> MainPageData(name = name, data = data) }

/**
 * What getMainPage receives for one section: the same fields as MainPageData, with
 * horizontalImages always given.
 */
data class MainPageRequest(val name: String, val data: String, val horizontalImages: Boolean)

/**
 * One named row of results on the home page.
 */
data class HomePageList(val name: String, val list: List<SearchResponse>, val isHorizontalImages: Boolean = false)

/**
 * hasNext defaults to false, so a response that does not set it offers no further page.
 */
data class HomePageResponse(val items: List<HomePageList>, val hasNext: Boolean = false)

/** A site the app reads titles and links from. */
abstract class MainAPI {
    /**
     * APIHolder.getApiFromNameNull looks providers up by an exact match on this value, which is
     * empty unless the provider overrides it.
     */
    open var name = ""
    /**
     * fixUrl joins root-relative urls onto this value after trimming its trailing slashes.
     */
    open var mainUrl = ""
    open var lang = ""
    open val hasMainPage = false
    open val hasDownloadSupport = true
    /**
     * Movies and TV series unless a provider narrows or widens the set.
     */
    open val supportedTypes: Set<TvType> = setOf(TvType.Movie, TvType.TvSeries)
    /**
     * The sections getMainPage is asked for; there are none by default.
     */
    open val mainPage: List<MainPageData> = emptyList()

    /** The plugin this provider came from; null for a built-in one. */
    var sourcePlugin: String? = null

    /**
     * Each default below returns null or false, so a provider overrides only what its site
     * supports.
     */
    open suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse? = null

    open suspend fun search(query: String): List<SearchResponse>? = null

    open suspend fun load(url: String): LoadResponse? = null

    /**
     * Links and subtitles are reported through the callbacks as they are found rather than
     * returned; the Boolean is the provider's own result, false by default.
     */
    open suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean = false

    /** An interceptor the player adds for this provider's links; null for none. */
    open fun getVideoInterceptor(extractorLink: ExtractorLink): Interceptor? = null
}

/** [url] made absolute: "//host/…" gets https, "/path" this provider's [MainAPI.mainUrl]. */
private fun MainAPI.fixUrl(url: String): String = when {
    url.startsWith("//") -> "https:$url"
    // A mainUrl ending in "/" and the url "/show/1" meet with a single slash. Any other url,
    // including a relative one without a leading slash, is returned unchanged.
    url.startsWith("/") -> mainUrl.trimEnd('/') + url
    else -> url
}

/**
 * name and url are fixed at creation; type, poster and id stay writable for the builders'
 * initializers.
 */
interface SearchResponse {
    val name: String
    val url: String
    var type: TvType?
    var posterUrl: String?
    var id: Int?
}

/**
 * posterUrl, id and year start null and are filled in the builder's initializer.
 */
class MovieSearchResponse(
    override val name: String,
    override val url: String,
    override var type: TvType?,
) : SearchResponse {
    override var posterUrl: String? = null
    override var id: Int? = null
    var year: Int? = null
}

class TvSeriesSearchResponse(
    override val name: String,
    override val url: String,
    override var type: TvType?,
) : SearchResponse {
    override var posterUrl: String? = null
    override var id: Int? = null
    var year: Int? = null
}

class AnimeSearchResponse(
    override val name: String,
    override val url: String,
    override var type: TvType?,
) : SearchResponse {
    override var posterUrl: String? = null
    override var id: Int? = null
    var year: Int? = null
    /**
     * Present only on anime results, and null unless the initializer sets it.
     */
    var otherName: String? = null
}

/**
 * With fix true (the default), the url goes through fixUrl; KartoneyProvider passes false for the
 * urls it builds itself.
 */
fun MainAPI.newMovieSearchResponse(
    name: String,
    url: String,
    type: TvType = TvType.Movie,
    fix: Boolean = true,
    initializer: MovieSearchResponse.() -> Unit = {},
): MovieSearchResponse = MovieSearchResponse(name, if (fix) fixUrl(url) else url, type).apply(initializer)

fun MainAPI.newTvSeriesSearchResponse(
    name: String,
    url: String,
    type: TvType = TvType.TvSeries,
    fix: Boolean = true,
    initializer: TvSeriesSearchResponse.() -> Unit = {},
): TvSeriesSearchResponse = TvSeriesSearchResponse(name, if (fix) fixUrl(url) else url, type).apply(initializer)

fun MainAPI.newAnimeSearchResponse(
    name: String,
    url: String,
    type: TvType = TvType.Anime,
    fix: Boolean = true,
    initializer: AnimeSearchResponse.() -> Unit = {},
): AnimeSearchResponse = AnimeSearchResponse(name, if (fix) fixUrl(url) else url, type).apply(initializer)

/** One episode; [data] is what the provider's loadLinks reads to play it. */
class Episode(var data: String) {
    // All null until the newEpisode initializer sets them.
    var name: String? = null
    var season: Int? = null
    var episode: Int? = null
    var posterUrl: String? = null
}

/**
 * Unlike the search builders, fix comes after the initializer and has no default; the overload
 * below passes true.
 */
fun MainAPI.newEpisode(data: String, initializer: Episode.() -> Unit, fix: Boolean): Episode =
    Episode(if (fix) fixUrl(data) else data).apply(initializer)

fun MainAPI.newEpisode(data: String, initializer: Episode.() -> Unit = {}): Episode = newEpisode(data, initializer, true)

interface LoadResponse {
    val name: String
    val url: String
    val type: TvType
    var posterUrl: String?
    var backgroundPosterUrl: String?
    var year: Int?
    var plot: String?
    var tags: List<String>?

    /** Ids of this title on tracking sites, by [malIdPrefix] / [aniListIdPrefix]. */
    val syncData: MutableMap<String, String>

    companion object {
        // These two constants are the keys under which syncData stores the ids.
        const val malIdPrefix = "MAL"
        const val aniListIdPrefix = "AniList"

        // A null id is skipped; a second call replaces the stored id, because the key is the same.
        fun LoadResponse.addMalId(id: Int?) {
            if (id != null) syncData[malIdPrefix] = id.toString()
        }

        fun LoadResponse.addAniListId(id: Int?) {
            if (id != null) syncData[aniListIdPrefix] = id.toString()
        }
    }
}

/** What every load response holds besides its episodes. */
abstract class BaseLoadResponse(override val name: String, override val url: String, override val type: TvType) :
    LoadResponse {
    override var posterUrl: String? = null
    override var backgroundPosterUrl: String? = null
    override var year: Int? = null
    override var plot: String? = null
    override var tags: List<String>? = null
    /**
     * Each response gets its own map, so ids added to one title do not reach another.
     */
    override val syncData: MutableMap<String, String> = mutableMapOf()
}

/**
 * A movie keeps its single playable entry in dataUrl instead of an episode list.
 */
class MovieLoadResponse(name: String, url: String, type: TvType, val dataUrl: String) :
    BaseLoadResponse(name, url, type)

class TvSeriesLoadResponse(name: String, url: String, type: TvType, val episodes: List<Episode>) :
    BaseLoadResponse(name, url, type)

/**
 * Episode lists are kept per dub status, so a title can hold a dubbed list and a subbed list side
 * by side.
 */
class AnimeLoadResponse(name: String, url: String, type: TvType) : BaseLoadResponse(name, url, type) {
    val episodes: MutableMap<DubStatus, List<Episode>> = mutableMapOf()
    var showStatus: ShowStatus? = null
}

/**
 * An empty list is not stored, so a status added through here always maps to at least one episode;
 * a non-empty list replaces any earlier list for the same status.
 */
fun AnimeLoadResponse.addEpisodes(status: DubStatus, episodes: List<Episode>) {
    if (episodes.isNotEmpty()) this.episodes[status] = episodes
}

/**
 * The load-response builders store the url exactly as given; none of them calls fixUrl.
 */
fun MainAPI.newMovieLoadResponse(
    name: String,
    url: String,
    type: TvType,
    dataUrl: String,
    initializer: MovieLoadResponse.() -> Unit = {},
): MovieLoadResponse = MovieLoadResponse(name, url, type, dataUrl).apply(initializer)

fun MainAPI.newTvSeriesLoadResponse(
    name: String,
    url: String,
    type: TvType,
    episodes: List<Episode>,
    initializer: TvSeriesLoadResponse.() -> Unit = {},
): TvSeriesLoadResponse = TvSeriesLoadResponse(name, url, type, episodes).apply(initializer)

/** [comingSoonIfNone] is taken in the callers' form; nothing here reads a coming-soon state. */
@Suppress("UNUSED_PARAMETER")
fun MainAPI.newAnimeLoadResponse(
    name: String,
    url: String,
    type: TvType,
    comingSoonIfNone: Boolean = true,
    initializer: AnimeLoadResponse.() -> Unit = {},
): AnimeLoadResponse = AnimeLoadResponse(name, url, type).apply(initializer)
