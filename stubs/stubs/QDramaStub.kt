/*
 * Stand-in for the Q-Drama VOD panel (vod.q-drama.com), not part of the app: the name search and
 * category grids of episode cards with pagination, watch pages whose description states the
 * nationality and year, and embed pages, rendered from stubs/sites/titles.json.
 */
package stubs

import com.sun.net.httpserver.HttpExchange

/**
 * Cards are keyed by vids of the form <id>s<season>e<episode>. Search and category filter the same
 * card list by keywords (none lists all), four per page with a next link while more remain, and
 * watch and embed answer only vids whose episode SiteData holds.
 */
object QDramaStub {
    private const val HOST = "vod.q-drama.com"
    private const val PAGE_SIZE = 4
    private val vidPattern = Regex("""^(\d+)s(\d+)e(\d+)$""")

    /** One card per episode of every series: (vid, card title, title). */
    private fun videos(): List<Triple<String, String, StubTitle>> = SiteData.titles.filter { !it.movie }.flatMap { t ->
        t.seasons.flatMapIndexed { i, count ->
            (1..count).map { e -> Triple("${t.id}s${i + 1}e$e", "مسلسل ${t.arSeason(i + 1)} الحلقة $e", t) }
        }
    }

    private fun episode(vid: String?): Pair<StubTitle, Triple<Int, Int, String>>? {
        val m = vidPattern.matchEntire(vid.orEmpty()) ?: return null
        val t = SiteData.byId(m.groupValues[1].toInt()) ?: return null
        val key = t.key(m.groupValues[2].toInt(), m.groupValues[3].toInt())
        SiteData.playable(key) ?: return null
        return t to Triple(m.groupValues[2].toInt(), m.groupValues[3].toInt(), key)
    }

    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        when (path) {
            "/search.php", "/category.php" -> {
                val words = query["keywords"]?.trim()
                val found = videos().filter { (_, title, _) -> words == null || title.contains(words) }
                val page = query["page"]?.toIntOrNull() ?: 1
                val shown = found.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE)
                val next = if (found.size > page * PAGE_SIZE) "<ul class=\"pagination\"><li><a href=\"$path?page=${page + 1}\">التالي</a></li></ul>" else ""
                html("<title>Q-Drama</title>", "<ul class=\"pm-ul-browse-videos\">" + shown.joinToString("") { (vid, title, t) ->
                    "<li><a href=\"https://$HOST/watch.php?vid=$vid\" title=\"${esc(title)}\"><img src=\"https://$HOST/echo-lzld.gif\" data-echo=\"${t.poster(HOST)}\"></a>" +
                        "<h3>${esc(title)}</h3></li>"
                } + "</ul>$next")
            }
            "/watch.php" -> {
                val (t, ep) = episode(query["vid"]) ?: return notFound()
                html("<title>${esc(t.ar)}</title><meta name=\"description\" content=\"${esc("المسلسل ${t.nationality} ${t.ar} ${t.year} الحلقة ${ep.second}")}\">",
                    "<h1>${esc(t.arSeason(ep.first))} الحلقة ${ep.second}</h1>")
            }
            "/embed.php" -> {
                val (_, ep) = episode(query["vid"]) ?: return notFound()
                html("<title>embed</title>", "<select><option value=\"${SiteData.embed("qdrama", ep.third)}\">${SiteData.EMBED_LABEL}</option></select>")
            }
            else -> notFound()
        }
    }
}
