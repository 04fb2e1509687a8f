package com.elvarex.cloudstream3.contentlayer.sources.qdrama

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.contentlayer.sources.common.BuiltInSource
import com.elvarex.cloudstream3.contentlayer.sources.common.EpisodeCards
import com.elvarex.cloudstream3.contentlayer.sources.common.RegionalListingSource
import com.elvarex.cloudstream3.contentlayer.sources.common.WolfHosts
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newTvSeriesLoadResponse
import com.elvarex.cloudstream3.newTvSeriesSearchResponse
import com.elvarex.cloudstream3.utils.ExtractorLink
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Q-Drama — a built-in source for the site's VOD panel.
 *
 * A series is assembled from episode cards: each card title is reduced to its show name, and
 * `search.php` is queried with that name to list the show's episodes.
 */
class QDramaProvider :
    MainAPI(),
    BuiltInSource,
    RegionalListingSource {
    override var name = NAME
    override var mainUrl = "https://vod.q-drama.com"
    override var lang = "ar"

    override val hasMainPage = false
    override val hasDownloadSupport = true
    override val supportedTypes = setOf(TvType.TvSeries)

    // Stated facts per series URL, so each show's facts are fetched once.
    private val facts = ConcurrentHashMap<String, QDramaParser.Facts>()

    private suspend fun fetch(url: String) = app.get(EpisodeCards.asciiUrl(url), timeout = TIMEOUT_S)

    // A series is addressed by the panel's name search for it.
    fun seriesUrl(name: String) = "$mainUrl/search.php?keywords=${URLEncoder.encode(name, "UTF-8")}"

    // Recovers the show name from a series URL's `keywords` parameter.
    private fun nameOf(url: String): String? =
        url
            .substringAfter("keywords=", "")
            .substringBefore('&')
            .takeUnless { it.isBlank() }
            ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull()?.trim()?.takeIf { n -> n.isNotBlank() } }

    private fun seriesCards(videos: List<QDramaParser.Video>): List<SearchResponse> {
        // One card per show key; a later card fills in a missing poster.
        val series = LinkedHashMap<String, Pair<String, String?>>()
        for (video in videos) {
            val name =
                QDramaParser.seriesName(video.title)
                    ?: // Cards without a series name are skipped.
                    continue
            val key = QDramaParser.nameKey(name)
            val seen = series[key]
            if (seen == null) {
                series[key] = name to video.poster
            } else if (seen.second == null && video.poster != null) {
                // The first spelling of a show's name is kept, and only the poster is filled in.
                series[key] = seen.first to video.poster
            }
        }
        return series.values
            .map { (name, poster) ->
                newTvSeriesSearchResponse("مسلسل $name", seriesUrl(name), TvType.TvSeries, false) {
                    posterUrl = poster
                }
            }
    }

    // Queries shorter than two characters return nothing.
    override suspend fun search(query: String): List<SearchResponse> {
        val name = query.trim()
        // The length is checked after trimming, so " a " counts as one character.
        if (name.length < 2) return emptyList()
        val response = fetch(seriesUrl(name))

        return seriesCards(QDramaParser.videos(response.text, response.url))
    }

    // An empty page ends the listing.
    override suspend fun listingPage(
        path: String,
        page: Int,
    ): RegionalListingSource.ListingPage? {
        // Slashes are trimmed from the path, so "/drama/" becomes cat=drama.
        val url = "$mainUrl/category.php?cat=${path.trim('/')}&page=$page"
        val response = fetch(url)
        val videos = QDramaParser.videos(response.text, response.url)
        if (videos.isEmpty()) return null
        return RegionalListingSource.ListingPage(
            items = seriesCards(videos),
            hasNext = QDramaParser.hasNext(response.text, page),
        )
    }

    // The episodes of one show, in order, from the panel's own name search, walked page by page.
    // Only cards whose show key matches are kept, and the first card per episode number wins.
    // The walk stops once a page yields nothing after episodes were found, or when the panel
    // offers no next page.
    private suspend fun episodesOf(
        url: String,
        maxPages: Int,
    ): List<Pair<Int, QDramaParser.Video>> {
        // URLEncoder turns spaces into '+', and URLDecoder turns them back, so the name survives
        // the round trip through seriesUrl.
        val name = nameOf(url) ?: return emptyList()
        val key = QDramaParser.nameKey(name)

        val episodes = LinkedHashMap<Int, QDramaParser.Video>()
        var found = false
        for (page in 1..maxPages) {
            val base = seriesUrl(name)
            // Page 1 is the bare search URL, and later pages append `&page=N`.
            val response = fetch(if (page == 1) base else "$base&page=$page")
            val videos =
                QDramaParser.videos(response.text, response.url).filter { video ->
                    QDramaParser.seriesName(video.title)?.let(QDramaParser::nameKey) == key
                }
            videos.forEach { video ->
                EpisodeCards.episodeNumber(video.title)?.let { episodes.putIfAbsent(it, video) }
            }
            // An empty page after earlier matches ends the show.
            if (videos.isEmpty() && found) break
            if (videos.isNotEmpty()) found = true
            // The walk ends when the panel shows no next page or the page cap is reached, so a
            // show never costs more than maxPages requests.
            if (!QDramaParser.hasNext(response.text, page) || page == maxPages) break
        }
        return episodes.entries.sortedBy { it.key }.map { it.key to it.value }
    }

    // The stated facts are read off one episode page and cached per show.
    private suspend fun factsOf(
        seriesUrl: String,
        video: QDramaParser.Video,
    ): QDramaParser.Facts {
        facts[seriesUrl]?.let { return it }
        val stated = QDramaParser.facts(fetch(video.url).text)
        facts[seriesUrl] = stated
        return stated
    }

    override suspend fun statedFacts(url: String): RegionalListingSource.StatedFacts? {
        // Only the first search page is read, and facts come from the lowest-numbered episode
        // found there.
        val video = episodesOf(url, 1).firstOrNull()?.second ?: return null
        val facts = factsOf(url, video)
        return RegionalListingSource.StatedFacts(country = facts.country, year = facts.year)
    }

    override suspend fun load(url: String): LoadResponse? {
        val name = nameOf(url) ?: return null
        val episodes = episodesOf(url, MAX_PAGES)
        if (episodes.isEmpty()) return null

        val sample = episodes.first().second
        // A show whose facts fail to load still lists.
        val facts = runCatching { factsOf(url, sample) }.getOrNull()

        val list =
            episodes.map { (number, video) ->
                newEpisode(video.url, { episode = number }, false)
            }

        return newTvSeriesLoadResponse("مسلسل $name", url, TvType.TvSeries, list) {
            // Uses the poster of the lowest-numbered episode that has one.
            posterUrl = episodes.firstNotNullOfOrNull { it.second.poster }
            year = facts?.year
        }
    }

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean {
        // Only the first alphanumeric `vid` value in the URL is used.
        val vid =
            Regex("""[?&]vid=([A-Za-z0-9]+)""").find(data)?.groupValues?.get(1)
                ?: // No video id, no links.
                return false
        // The embed page is requested from the episode URL's origin, with the episode page as the
        // referer.
        val response = app.get("${EpisodeCards.originOf(data)}/embed.php?vid=$vid", referer = data, timeout = TIMEOUT_S)

        // All servers are resolved at once; links were found if any host yielded one.
        return coroutineScope {
            QDramaParser.servers(response.text, response.url)
                .map { src -> async { WolfHosts.resolve(src, data, hostOf(src), subtitleCallback, callback) } }
                .awaitAll()
                .any { it }
        }
    }

    // host is the server's URL with the scheme and the path stripped: `https://x.pro/e/y` -> `x.pro`.
    internal fun hostOf(url: String): String = url.substringAfter("://").substringBefore('/')

    companion object {
        const val NAME = "Q-Drama"
        private const val MAX_PAGES = 6
        private const val TIMEOUT_S = 15L
    }
}
