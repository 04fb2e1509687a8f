/*
 * Stand-in for the Kartoney site (www.kartoney.com), not part of the app: the library index, show
 * pages listing episodes by part (season), watch pages holding the video embed and the video
 * sitemap, rendered from stubs/sites/titles.json.
 */
package stubs

import com.sun.net.httpserver.HttpExchange

/**
 * Matches each decoded path against the show and watch patterns and answers from SiteData titles,
 * with embed links from SiteData.embed. A movie counts as part 1 with one episode, so it gets
 * /watch/<slug>/1-1/, its bare slug as key and an episode count of 1 in library.json.
 */
object KartoneyStub {
    private const val HOST = "www.kartoney.com"
    private val showPath = Regex("""^/cartoon/([a-z0-9-]+)/$""")
    private val watchPath = Regex("""^/watch/([a-z0-9-]+)/(\d+)-(\d+)/$""")

    /** A movie is one part with one episode. */
    private fun parts(t: StubTitle) = if (t.movie) listOf(1) else t.seasons

    private fun key(t: StubTitle, part: Int, n: Int) = if (t.movie) t.key() else t.key(part, n)

    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        val show = showPath.matchEntire(path)
        val watch = watchPath.matchEntire(path)
        when {
            path == "/library.json" -> json(SiteData.titles.map { t ->
                mapOf("n" to t.ar, "s" to t.slug, "e" to t.era, "ep" to parts(t).sum(), "l" to "/images/${t.slug}.jpg")
            })
            show != null -> {
                val t = SiteData.bySlug(show.groupValues[1]) ?: return notFound()
                html("<title>${esc(t.ar)}</title><meta property=\"og:image\" content=\"/images/${t.slug}.jpg\">",
                    "<h1 class=\"detail-title\">${esc(t.ar)}</h1><p class=\"detail-desc\">${esc(t.plot)}</p><div class=\"episodes\">" +
                        parts(t).flatMapIndexed { i, count -> (1..count).map { n -> i + 1 to n } }.joinToString("") { (part, n) ->
                            "<a class=\"episode-item\" href=\"/watch/${t.slug}/$part-$n/\"><span class=\"num\">$n</span><h3>الحلقة $n</h3></a>"
                        } + "</div>")
            }
            watch != null -> {
                val t = SiteData.bySlug(watch.groupValues[1]) ?: return notFound()
                val part = watch.groupValues[2].toInt()
                val n = watch.groupValues[3].toInt()
                if (n > (parts(t).getOrNull(part - 1) ?: 0)) return notFound()
                html("<title>${esc(t.ar)}</title>", "<iframe class=\"video-embed\" src=\"${SiteData.embed("kartoney", key(t, part, n))}\" allowfullscreen></iframe>")
            }
            path == "/video-sitemap.xml" -> reply(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<urlset>\n" +
                SiteData.titles.joinToString("") { t ->
                    parts(t).flatMapIndexed { i, count -> (1..count).map { n -> i + 1 to n } }.joinToString("") { (part, n) ->
                        "<url>\n<loc>https://$HOST/watch/${t.slug}/$part-$n/</loc>\n<video:video>\n" +
                            "<video:player_loc>${SiteData.embed("kartoney", key(t, part, n))}</video:player_loc>\n</video:video>\n</url>\n"
                    }
                } + "</urlset>\n", "application/xml")
            else -> notFound()
        }
    }
}
