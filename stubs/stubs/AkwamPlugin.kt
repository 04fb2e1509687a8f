/*
 * Stand-in for the Akwam extension, not part of the app: the repository stand-in's Akwam plugin
 * names it (stubs/repo/repository.json), and PluginManager loads it into APIHolder. It reads the
 * stand-in Akwam site (AkwamStub): one row of cards per main-page section or library URL, page by page.
 */
package stubs

import com.elvarex.cloudstream3.HomePageList
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.mainPageOf
import com.elvarex.cloudstream3.newMovieSearchResponse
import com.elvarex.cloudstream3.newTvSeriesSearchResponse
import org.jsoup.Jsoup

class AkwamPlugin : MainAPI() {
    override var name = "Akwam"
    override var mainUrl = "https://${AkwamStub.HOST}"
    override var lang = "ar"
    override val hasMainPage = true
    override val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)
    override val mainPage = mainPageOf(
        "$mainUrl/movies" to "أحدث الأفلام",
        "$mainUrl/series" to "أحدث المسلسلات",
        "$mainUrl/series?section=29" to "مسلسلات عربية",
    )

    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse {
        val doc = Jsoup.parse(app.get(request.data + (if ('?' in request.data) "&" else "?") + "page=$page").text)
        val cards = doc.select("div.entry-box").mapNotNull { box ->
            val link = box.selectFirst("h3.entry-title a") ?: return@mapNotNull null
            val poster = box.selectFirst("img")?.attr("data-src")
            val year = box.selectFirst(".badge-year")?.text()?.toIntOrNull()
            if ("/movie/" in link.attr("href")) {
                newMovieSearchResponse(link.text(), link.attr("href")) { posterUrl = poster; this.year = year }
            } else {
                newTvSeriesSearchResponse(link.text(), link.attr("href")) { posterUrl = poster; this.year = year }
            }
        }
        return HomePageResponse(listOf(HomePageList(request.name, cards)), hasNext = doc.selectFirst("a[rel=next]") != null)
    }
}
