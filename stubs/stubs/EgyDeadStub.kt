/*
 * Stand-in for the EgyDead site (tv10.egydead.live), not part of the app: home, search, series,
 * season, episode and movie pages, and the server list a page answers to a View post, rendered
 * from stubs/sites/titles.json.
 */
package stubs

import com.sun.net.httpserver.HttpExchange

object EgyDeadStub {
    private const val HOST = "tv10.egydead.live"
    private val seriePath = Regex("""^/serie/([a-z0-9-]+)/$""")
    private val seasonPath = Regex("""^/season/([a-z0-9-]+)-s(\d+)/$""")
    private val playPath = Regex("""^/(?:movie|episode)/([a-z0-9-]+)/$""")

    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        val serie = seriePath.matchEntire(path)
        val season = seasonPath.matchEntire(path)
        val play = playPath.matchEntire(path)
        when {
            path == "/" && query.containsKey("s") -> html("<title>بحث | EgyDead</title>", "<ul>" +
                SiteData.search(query["s"].orEmpty()).joinToString("") { t ->
                    val url = if (t.movie) "/movie/${t.slug}/" else "/serie/${t.slug}/"
                    "<li class=\"movieItem\"><a href=\"$url\" title=\"${esc(t.ar)}\"><img data-src=\"${t.poster(HOST)}\">" +
                        "<h1 class=\"BottomTitle\">${esc(t.ar)}</h1></a></li>"
                } + "</ul>")
            path == "/" -> html("<title>EgyDead</title>", "<h1>EgyDead</h1>")
            serie != null -> {
                val t = SiteData.bySlug(serie.groupValues[1])?.takeIf { !it.movie } ?: return notFound()
                html("<title>${esc(t.ar)} | EgyDead</title>", page(t, "جميع مواسم ${t.ar}") + "<ul class=\"seasons-list\">" +
                    t.seasons.indices.joinToString("") { i ->
                        "<li><a href=\"/season/${t.slug}-s${i + 1}/\" title=\"الموسم ${i + 1}\">الموسم ${i + 1}</a></li>"
                    } + "</ul>")
            }
            season != null -> {
                val t = SiteData.bySlug(season.groupValues[1])?.takeIf { !it.movie } ?: return notFound()
                val number = season.groupValues[2].toInt()
                val count = t.seasons.getOrNull(number - 1) ?: return notFound()
                html("<title>${esc(t.arSeason(number))} | EgyDead</title>", page(t, t.arSeason(number)) +
                    "<div class=\"EpsList\"><ul>" + (1..count).joinToString("") { e ->
                        "<li><a href=\"/episode/${t.key(number, e)}/\">الحلقة $e</a></li>"
                    } + "</ul></div>")
            }
            play != null -> {
                val key = play.groupValues[1]
                val item = SiteData.playable(key) ?: return notFound()
                if (method == "POST" && form["View"] == "1") {
                    return html("<title>مشاهدة</title>", "<ul class=\"serversList\">" +
                        "<li data-link=\"${SiteData.embed("egydead", key)}\">${SiteData.EMBED_LABEL}</li></ul>")
                }
                val back = item.season?.let { "<a href=\"/season/${item.title.slug}-s$it/\">الموسم $it</a>" }.orEmpty()
                html("<title>${esc(item.title.ar)} | EgyDead</title>", page(item.title, item.title.ar) + back)
            }
            else -> notFound()
        }
    }

    private fun page(t: StubTitle, heading: String) =
        "<meta property=\"og:image\" content=\"${t.poster(HOST)}\"><div class=\"singleTitle\">${esc(heading)}</div>" +
            "<div class=\"extra-content\"><p>${esc(t.plot)}</p></div><ul class=\"LeftBox\"><li>السنه : ${t.year}</li>" +
            "<li>النوع : ${t.genres.joinToString(" ") { esc(it) }}</li></ul>"
}
