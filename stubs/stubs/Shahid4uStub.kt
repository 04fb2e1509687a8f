/*
 * Stand-in for the Shahid4u site (shaahiied4u.net), not part of the app: search, season, film,
 * episode and watch pages, and a redirecting server link, rendered from stubs/sites/titles.json.
 */
package stubs

import com.sun.net.httpserver.HttpExchange

/**
 * Search links a movie to its film page and a series to season 1. Film and episode pages show only
 * title, poster and plot, while the watch page of the same key lists two servers: the embed URL
 * itself and /go/<key>, which answers a 302 to that embed.
 */
object Shahid4uStub {
    private const val HOST = "shaahiied4u.net"
    private val seasonPath = Regex("""^/season/([a-z0-9-]+)-(\d+)/$""")
    private val pagePath = Regex("""^/(film|episode|watch)/([a-z0-9-]+)/$""")
    private val goPath = Regex("""^/go/([a-z0-9-]+)$""")

    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        val season = seasonPath.matchEntire(path)
        val page = pagePath.matchEntire(path)
        val go = goPath.matchEntire(path)
        when {
            path == "/search" -> html("<title>بحث</title>", "<div class=\"shows-container row\">" +
                SiteData.search(query["s"].orEmpty()).joinToString("") { t ->
                    val url = if (t.movie) "/film/${t.slug}/" else "/season/${t.slug}-1/"
                    "<div class=\"col-6\"><a href=\"$url\" title=\"${esc(t.ar)}\"><img data-src=\"${t.poster(HOST)}\">" +
                        "<p class=\"title\">${esc(t.ar)}</p></a></div>"
                } + "</div>")
            season != null -> {
                val t = SiteData.bySlug(season.groupValues[1])?.takeIf { !it.movie } ?: return notFound()
                val number = season.groupValues[2].toInt()
                val count = t.seasons.getOrNull(number - 1) ?: return notFound()
                html(head(t), "<h1 class=\"title\">${esc(t.arSeason(number))}</h1>" + description(t) +
                    t.seasons.indices.joinToString("") { i ->
                        val active = if (i + 1 == number) " active" else ""
                        "<a class=\"epss$active\" href=\"/season/${t.slug}-${i + 1}/\">الموسم ${i + 1}</a>"
                    } + (1..count).joinToString("") { e ->
                        "<a class=\"epss\" href=\"/episode/${t.key(number, e)}/\">الحلقة $e</a>"
                    })
            }
            page != null -> {
                val key = page.groupValues[2]
                val item = SiteData.playable(key) ?: return notFound()
                if (page.groupValues[1] != "watch") {
                    return html(head(item.title), "<h1 class=\"title\">${esc(item.title.ar)}</h1>" + description(item.title))
                }
                val servers = listOf(
                    mapOf("name" to SiteData.EMBED_LABEL, "url" to SiteData.embed("shahid4u", key), "rank" to 1),
                    mapOf("name" to "${SiteData.EMBED_LABEL} 2", "url" to "/go/$key", "rank" to 2),
                )
                html("<title>مشاهدة</title>", "<script>let servers = ${SiteData.json.writeValueAsString(servers)};</script>")
            }
            go != null -> {
                val key = go.groupValues[1]
                if (SiteData.playable(key) == null) return notFound()
                redirect(SiteData.embed("shahid4u", key))
            }
            else -> notFound()
        }
    }

    private fun head(t: StubTitle) = "<title>${esc(t.ar)}</title><meta property=\"og:image\" content=\"${t.poster(HOST)}\">"

    private fun description(t: StubTitle) = "<span class=\"description\">${esc(t.plot)}</span>"
}
