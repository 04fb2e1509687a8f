/*
 * Stand-in for an anime extension with a home page, not part of the app: the repository stand-in's
 * Anime4up plugin names it (stubs/repo/repository.json), and PluginManager loads it into APIHolder. It
 * reads the stand-in AnimeSlayer site (AnimeSlayerStub): its home page is a series row and a movies row
 * with the titles of the last three years, by name, 20 a page; a title's details are its entry in the
 * site's search answer, with EPISODES episodes for a series and one for a movie; each episode plays from
 * the video-host stand-in (EmbedHostStub) at uqload.com/e/anime-<slug>-e<n>.
 */
package stubs

import com.elvarex.cloudstream3.DubStatus
import com.elvarex.cloudstream3.HomePageList
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.ShowStatus
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.addEpisodes
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.mainPageOf
import com.elvarex.cloudstream3.newAnimeLoadResponse
import com.elvarex.cloudstream3.newAnimeSearchResponse
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.loadExtractor
import java.net.URLEncoder
import java.time.Year

class AnimePlugin : MainAPI() {
    override var name = "AnimeHome"
    override var mainUrl = "https://animeslayer.to"
    override var lang = "ar"
    override val hasMainPage = true
    override val supportedTypes = setOf(TvType.Anime, TvType.AnimeMovie)
    override val mainPage = mainPageOf("مسلسل" to "Latest series", "فيلم" to "Latest movies")

    private suspend fun titles(q: String) =
        SiteData.json.readTree(app.get("$mainUrl/api/search.php?q=${URLEncoder.encode(q, "UTF-8")}").text).toList()

    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse {
        val now = Year.now().value
        val found = (now downTo now - 2).flatMap { titles("$it") }
            .filter { it.path("type").asText() == request.data }
            .sortedBy { it.path("title").asText() }
        val cards = found.drop((page - 1) * PAGE).take(PAGE).map {
            val movie = request.data == "فيلم"
            newAnimeSearchResponse(it.path("title").asText(), it.path("href").asText(), if (movie) TvType.AnimeMovie else TvType.Anime) {
                posterUrl = it.path("image").asText()
                year = it.path("season").asInt()
            }
        }
        return HomePageResponse(listOf(HomePageList(request.name, cards)), hasNext = found.size > page * PAGE)
    }

    override suspend fun load(url: String): LoadResponse? {
        val slug = url.substringAfterLast('/')
        val item = titles(slug.replace('-', ' ')).firstOrNull { it.path("href").asText() == url } ?: return null
        val movie = item.path("type").asText() == "فيلم"
        return newAnimeLoadResponse(item.path("title").asText(), url, if (movie) TvType.AnimeMovie else TvType.Anime) {
            posterUrl = item.path("image").asText()
            year = item.path("season").asInt()
            showStatus = if (item.path("status").asText() == "مستمر") ShowStatus.Ongoing else ShowStatus.Completed
            addEpisodes(DubStatus.Subbed, (1..if (movie) 1 else EPISODES).map { n ->
                newEpisode("https://uqload.com/e/anime-$slug-e$n", { episode = n }, false)
            })
        }
    }

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean = loadExtractor(data, "$mainUrl/", subtitleCallback, callback)

    private companion object {
        const val PAGE = 20
        const val EPISODES = 12
    }
}
