/*
 * Stand-in for the TopCinema site (web.topcinema.io), not part of the app: search, show, season,
 * movie, episode and watch pages and the server endpoint, rendered from stubs/sites/titles.json.
 */
package stubs

import com.sun.net.httpserver.HttpExchange

/**
 * Answers by path: /search/ lists SiteData.search matches; /series/<slug>[-sN]/ renders that
 * season (default 1) with its episode and season links; /movie|episode/<key>/ shows details
 * linking to watch/, whose page offers one server; a POST to Server.php with a playable id and i=1
 * returns the embed iframe. Unknown titles, seasons, keys or paths get notFound.
 */
object TopCinemaStub {
    private const val HOST = "web.topcinema.io"
    private val seasonPath = Regex("""^/series/([a-z0-9-]+?)(?:-s(\d+))?/$""")
    private val playPath = Regex("""^/(?:movie|episode)/([a-z0-9-]+)/(watch/)?$""")

    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        val season = seasonPath.matchEntire(path)
        val play = playPath.matchEntire(path)
        when {
            path == "/search/" -> html("<title>بحث</title>", "<div class=\"Posts--List\">" +
                SiteData.search(query["query"].orEmpty()).joinToString("") { t ->
                    val url = if (t.movie) "/movie/${t.slug}/" else "/series/${t.slug}/"
                    "<div class=\"Small--Box\"><a href=\"$url\" title=\"${esc(t.ar)}\">" +
                        "<img data-src=\"${t.poster(HOST)}\"><h3 class=\"title\">${esc(t.ar)}</h3></a></div>"
                } + "</div>")
            season != null -> {
                val t = SiteData.bySlug(season.groupValues[1])?.takeIf { !it.movie } ?: return notFound()
                val number = season.groupValues[2].toIntOrNull() ?: 1
                val count = t.seasons.getOrNull(number - 1) ?: return notFound()
                html("<title>${esc(t.arSeason(number))}</title>", details(t, t.arSeason(number)) +
                    "<div class=\"allepcont\"><div class=\"row\">" + (1..count).joinToString("") { e ->
                        "<a href=\"/episode/${t.key(number, e)}/\" title=\"${esc(t.ar)} الحلقة $e\">" +
                            "<div class=\"epnum\">الحلقة $e</div><h2>الحلقة $e</h2></a>"
                    } + "</div></div><section class=\"allseasonss\">" + t.seasons.indices.joinToString("") { i ->
                        val url = if (i == 0) "/series/${t.slug}/" else "/series/${t.slug}-s${i + 1}/"
                        "<div class=\"Small--Box Season\"><a href=\"$url\"><div class=\"epnum\">الموسم ${i + 1}</div></a></div>"
                    } + "</section>")
            }
            play != null -> {
                val key = play.groupValues[1]
                val item = SiteData.playable(key) ?: return notFound()
                if (play.groupValues[2].isEmpty()) {
                    val name = if (item.season == null) item.title.ar else "${item.title.arSeason(item.season)} الحلقة ${item.episode}"
                    html("<title>${esc(name)}</title>", details(item.title, name) + "<a href=\"$path" + "watch/\">مشاهدة</a>")
                } else {
                    html("<title>مشاهدة</title>", "<ul class=\"watch--servers--list\">" +
                        "<li class=\"server--item\" data-id=\"$key\" data-server=\"1\">${SiteData.EMBED_LABEL}</li></ul>")
                }
            }
            path == "/wp-content/themes/movies2023/Ajaxat/Single/Server.php" && method == "POST" -> {
                val key = form["id"].orEmpty()
                if (SiteData.playable(key) == null || form["i"] != "1") return notFound()
                html("", "<iframe src=\"${SiteData.embed("topcinema", key)}\" frameborder=\"0\"></iframe>")
            }
            else -> notFound()
        }
    }

    private fun details(t: StubTitle, name: String) =
        "<div class=\"MainSingle\"><div class=\"left\"><div class=\"image\"><img src=\"${t.poster(HOST)}\"></div></div>" +
            "<h1 class=\"post-title\">${esc(name)}</h1><div class=\"story\"><p>${esc(t.plot)}</p></div>" +
            "<ul class=\"RightTaxContent\"><li>الصدور : <a>${t.year}</a></li><li>نوع : " +
            t.genres.joinToString("") { "<a>${esc(it)}</a>" } + "</li></ul></div>"
}
