/*
 * Stand-in for an anime extension with a home page, not part of the app: the app installs
 * it from its extension repository, so tests add it to APIHolder as the plugin loader would. Its home
 * page reads the stand-in AnimeSlayer site (AnimeSlayerStub): a series row and a movies row with the
 * titles of the last three years, by name, 20 a page.
 */
package stubs

import com.elvarex.cloudstream3.HomePageList
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.mainPageOf
import com.elvarex.cloudstream3.newAnimeSearchResponse
import java.time.Year

class AnimePlugin : MainAPI() {
    override var name = "AnimeHome"
    override var mainUrl = "https://animeslayer.to"
    override var lang = "ar"
    override val hasMainPage = true
    override val supportedTypes = setOf(TvType.Anime, TvType.AnimeMovie)
    override val mainPage = mainPageOf("مسلسل" to "Latest series", "فيلم" to "Latest movies")

    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse {
        val now = Year.now().value
        val found = (now downTo now - 2).flatMap { SiteData.json.readTree(app.get("$mainUrl/api/search.php?q=$it").text).toList() }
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

    private companion object {
        const val PAGE = 20
    }
}
