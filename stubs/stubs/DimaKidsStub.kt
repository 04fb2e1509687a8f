/*
 * Stand-in for the DimaKids site (www.dimakids.com), not part of the app: the JSON search, series
 * pages with their episode grid (episodes numbered through all seasons), movie and episode pages
 * holding the video address, rendered from stubs/sites/titles.json.
 */
package stubs

import com.sun.net.httpserver.HttpExchange

object DimaKidsStub {
    private const val HOST = "www.dimakids.com"
    private val pagePath = Regex("""^/([a-z0-9-]+)-(\d+)-(?:(anime|movies)-streaming|(\d+))\.html$""")

    private fun slug(t: StubTitle) = t.en.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    /** Season and episode of the [n]th episode counted through all seasons. */
    private fun nth(t: StubTitle, n: Int): Pair<Int, Int>? {
        var left = n
        t.seasons.forEachIndexed { i, count -> if (left <= count) return i + 1 to left else left -= count }
        return null
    }

    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        val page = pagePath.matchEntire(path)
        when {
            path == "/search_results.php" -> {
                val found = SiteData.search(query["q"].orEmpty()).map { t ->
                    mapOf("id" to t.id.toString(), "title" to t.ar, "subtitle" to t.en, "image" to "/images/${t.slug}.jpg",
                        "type" to if (t.movie) "movie" else "series")
                }
                json(mapOf("results" to mapOf("movies" to found.filter { it["type"] == "movie" }, "series" to found.filter { it["type"] == "series" })))
            }
            page != null -> {
                val t = SiteData.byId(page.groupValues[2].toInt())?.takeIf { slug(it) == page.groupValues[1] } ?: return notFound()
                val head = "<meta property=\"og:image\" content=\"${t.poster(HOST)}\"><meta property=\"og:description\" content=\"${esc(t.plot)}\">"
                when {
                    page.groupValues[3] == "movies" && t.movie ->
                        html("<title>${esc(t.ar)} - فيلم كامل</title>$head", video(SiteData.file("dimakids", t.key())))
                    page.groupValues[3] == "anime" && !t.movie ->
                        html("<title>${esc(t.ar)}</title>$head", "<div class=\"episodes-grid\">" + (1..t.seasons.sum()).joinToString("") { n ->
                            "<a href=\"/${slug(t)}-${t.id}-$n.html\" class=\"episode\"><div class=\"episode-number\">$n</div></a>"
                        } + "</div>")
                    page.groupValues[4].isNotEmpty() && !t.movie -> {
                        val (season, episode) = nth(t, page.groupValues[4].toInt()) ?: return notFound()
                        html("<title>${esc(t.ar)} الحلقة ${page.groupValues[4]}</title>$head", video(SiteData.file("dimakids", t.key(season, episode))))
                    }
                    else -> notFound()
                }
            }
            else -> notFound()
        }
    }

    private fun video(url: String) = "<video id=\"player\"></video><script>const videoSrc = \"$url\";</script>"
}
