/*
 * Stand-in for the TukTuk site (tuktukhd.com), not part of the app: search, show, season, episode,
 * movie and watch pages, and the player page with its XSRF cookie and Inertia partial answer,
 * rendered from stubs/sites/titles.json.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLEncoder
import java.util.Base64

object TukTukStub {
    private const val HOST = "tuktukhd.com"
    private val showPath = Regex("""^/series/([a-z0-9-]+?)(?:-season-(\d+))?/$""")
    private val playPath = Regex("""^/(?:movie|episode)/([a-z0-9-]+)/(watch)?$""")
    private val playerPath = Regex("""^/player/([a-z0-9-]+)$""")

    /** The Inertia asset version: it changes with the data the pages are built from. */
    private val version get() = Integer.toHexString(SiteData.titles.hashCode())

    /**
     * The token is worked out from the key alone, so every visitor gets the same one. A Laravel
     * XSRF-TOKEN cookie instead holds an encrypted token tied to the session.
     */
    private fun token(key: String) = "xsrf/${key.hashCode()}=="

    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        val show = showPath.matchEntire(path)
        val play = playPath.matchEntire(path)
        val player = playerPath.matchEntire(path)
        when {
            path == "/" && query.containsKey("s") -> html("<title>بحث</title>",
                SiteData.search(query["s"].orEmpty()).joinToString("") { t ->
                    val url = if (t.movie) "/movie/${t.slug}/" else "/series/${t.slug}/"
                    "<div class=\"Block--Item\"><a href=\"$url\" title=\"${esc(t.ar)}\"><img data-src=\"${t.poster(HOST)}\">" +
                        "<h3>${esc(t.ar)}</h3></a></div>"
                })
            show != null -> {
                val t = SiteData.bySlug(show.groupValues[1])?.takeIf { !it.movie } ?: return notFound()
                val season = show.groupValues[2].toIntOrNull()
                val seasons = t.seasons.indices.joinToString("") { i ->
                    "<a href=\"/series/${t.slug}-season-${i + 1}/\" title=\"الموسم ${i + 1}\">الموسم ${i + 1}</a>"
                }
                if (season == null) return html("<title>${esc(t.ar)}</title>", page(t, t.ar) + seasons)
                val count = t.seasons.getOrNull(season - 1) ?: return notFound()
                html("<title>${esc(t.ar)}</title>", page(t, "${t.ar} - الموسم $season") + seasons +
                    "<div class=\"SeriesEpisodesGrid\">" + (1..count).joinToString("") { e ->
                        "<a href=\"/episode/${t.key(season, e)}/\" title=\"الحلقة $e\">الحلقة $e</a>"
                    } + "</div>")
            }
            play != null -> {
                val key = play.groupValues[1]
                val item = SiteData.playable(key) ?: return notFound()
                if (play.groupValues[2].isEmpty()) {
                    html("<title>${esc(item.title.ar)}</title>", page(item.title, item.title.ar) + "<a href=\"${path}watch\">مشاهدة</a>")
                } else {
                    val crypt = Base64.getEncoder().encodeToString("https://$HOST/player/$key".toByteArray()).trimEnd('=')
                    html("<title>مشاهدة</title>", "<iframe id=\"main-video-frame\" data-crypt=\"$crypt\"></iframe>")
                }
            }
            player != null -> {
                val key = player.groupValues[1]
                if (SiteData.playable(key) == null) return notFound()
                val page = mapOf("component" to "files/mirror/video", "version" to version, "url" to path)
                if (header("X-Inertia") != "true") {
                    val cookie = "XSRF-TOKEN=${URLEncoder.encode(token(key), "UTF-8")}; Path=/"
                    val data = esc(SiteData.json.writeValueAsString(page + ("props" to emptyMap<String, Any>())))
                    return reply(200, "<html><body><div id=\"app\" data-page=\"$data\"></div></body></html>",
                        headers = mapOf("Set-Cookie" to cookie))
                }
                // Inertia answers a stale asset version with 409 and a bad token with 419.
                if (header("X-Inertia-Version") != version) return reply(409, "", headers = mapOf("X-Inertia-Location" to path))
                if (header("X-XSRF-TOKEN") != token(key)) return reply(419, "token mismatch", "text/plain")
                val mirror = mapOf("driver" to "uqload", "symbol" to SiteData.EMBED_LABEL, "link" to SiteData.embed("tuktuk", key))
                json(page + ("props" to mapOf("streams" to mapOf("data" to listOf(mapOf("mirrors" to listOf(mirror)))))))
            }
            else -> notFound()
        }
    }

    private fun page(t: StubTitle, heading: String) =
        "<meta property=\"og:image\" content=\"${t.poster(HOST)}\"><h1 class=\"post-title\">${esc(heading)}</h1>" +
            "<div class=\"story\">${esc(t.plot)}</div><ul class=\"RightTaxContent\"><li>الصدور : ${t.year}</li></ul>"
}
