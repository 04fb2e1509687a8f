/*
 * Stand-in for the Lodynet site (lodynet.watch), not part of the app: search rows, one category
 * page per season that shows two episodes and pages the rest through RequestExpansion.php, movie
 * and episode pages with their ServersWatch list, and RequestServerEmbed.php for the encrypted
 * slot, rendered from stubs/sites/titles.json.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.util.Base64

/**
 * Post ids pack a title's id, season and episode as id*10000+season*100+episode, so title 7,
 * season 2, episode 5 is 70205, and fromPostId and the expansion feed split them back. The feed
 * starts at episode indicator*2+1 (indicator 1 gives 3) and returns at most 20. A play page's
 * first server carries the embed URL in Base64 without padding. The second server is empty until
 * RequestServerEmbed.php is posted its PostID with ServerID 2, and that answer is the URL as a
 * JSON string with escaped slashes.
 */
object LodynetStub {
    private const val HOST = "lodynet.watch"
    /** Episodes a category page shows before its "more" button. */
    private const val SHOWN = 2
    private val categoryPath = Regex("""^/category/([a-z0-9-]+)-s(\d+)/$""")
    private val playPath = Regex("""^/([a-z0-9-]+)/$""")

    /** Post ids: the title's id, season and episode as digits (a movie has zeros). */
    private fun postId(t: StubTitle, season: Int? = null, episode: Int? = null) = t.id * 10000 + (season ?: 0) * 100 + (episode ?: 0)

    private fun fromPostId(id: Int): StubPlayable? {
        val t = SiteData.byId(id / 10000) ?: return null
        val season = id / 100 % 100
        return SiteData.playable(if (season == 0) t.slug else t.key(season, id % 100))
    }

    private fun seriesName(t: StubTitle, season: Int) = "مسلسل ${t.arSeason(season)}"

    private fun row(url: String, title: String, cover: String, number: Int? = null) =
        "<div class=\"ItemNewly\"><a href=\"$url\" title=\"${esc(title)}\"><div class=\"NewlyCover\" data-src=\"$cover\"></div>" +
            (number?.let { "<div class=\"NewlyEpNumber\">الحلقة $it</div>" } ?: "") +
            "<div class=\"NewlyTitle\">${esc(title)}</div></a></div>"

    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        val category = categoryPath.matchEntire(path)
        val play = playPath.matchEntire(path)
        when {
            path.startsWith("/search/") -> html("<title>بحث - Lodynet</title>", "<div id=\"AreaNewly\">" +
                SiteData.search(path.removePrefix("/search/")).flatMap { t ->
                    if (t.movie) listOf(row("/${t.slug}/", "فيلم ${t.ar}", t.poster(HOST)))
                    else t.seasons.indices.map { i -> row("/category/${t.slug}-s${i + 1}/", seriesName(t, i + 1), t.poster(HOST)) }
                }.joinToString("") + "</div>")
            category != null -> {
                val t = SiteData.bySlug(category.groupValues[1])?.takeIf { !it.movie } ?: return notFound()
                val season = category.groupValues[2].toInt()
                val count = t.seasons.getOrNull(season - 1) ?: return notFound()
                val more = if (count > SHOWN) "<a id=\"ItemMoreBtn\" onclick=\"GetExpansion(1, 'category', '${postId(t, season)}')\">المزيد</a>" else ""
                html("<title>${esc(seriesName(t, season))} - Lodynet</title>",
                    "<script>SeoData.Subject = \"${seriesName(t, season)}\"; SeoData.Id = ${postId(t, season)};</script>" +
                        "<div id=\"ListEpisodes\">" + (1..minOf(count, SHOWN)).joinToString("") { e ->
                            row("/${t.key(season, e)}/", "${seriesName(t, season)} الحلقة $e", t.poster(HOST), e)
                        } + "</div>$more")
            }
            path == "/wp-content/themes/Lodynet2020/Api/RequestExpansion.php" && method == "POST" -> {
                val id = form["id"]?.toIntOrNull() ?: 0
                val t = SiteData.byId(id / 10000)
                val season = id / 100 % 100
                val count = t?.seasons?.getOrNull(season - 1)
                if (t == null || count == null || form["type"] != "category") return notFound()
                // Page n of the feed holds the episodes after the n pages shown before it.
                val from = (form["indicator"]?.toIntOrNull() ?: 1) * SHOWN + 1
                json(mapOf("Items" to (from..count).take(20).map { e ->
                    mapOf("url" to "/${t.key(season, e)}/", "episode" to e, "cover" to "/images/${t.slug}.jpg")
                }))
            }
            path == "/wp-content/themes/Lodynet2020/Api/RequestServerEmbed.php" && method == "POST" -> {
                val item = fromPostId(form["PostID"]?.toIntOrNull() ?: 0) ?: return notFound()
                if (form["ServerID"] != "2") return notFound()
                val key = item.title.key(item.season, item.episode)
                reply(200, "\"" + SiteData.embed("lodynet", key).replace("/", "\\/") + "\"", "application/json")
            }
            play != null -> {
                val item = SiteData.playable(play.groupValues[1]) ?: return notFound()
                val key = item.title.key(item.season, item.episode)
                val name = if (item.season == null) "فيلم ${item.title.ar}" else "${seriesName(item.title, item.season)} الحلقة ${item.episode}"
                val embed = Base64.getEncoder().encodeToString(SiteData.embed("lodynet", key).toByteArray()).trimEnd('=')
                val servers = listOf(
                    mapOf("Name" to SiteData.EMBED_LABEL, "Embed" to embed, "Id" to "1", "Encrypted" to "false"),
                    mapOf("Name" to "${SiteData.EMBED_LABEL} 2", "Embed" to "", "Id" to "2", "Encrypted" to "true"),
                )
                html("<title>${esc(name)} - Lodynet</title><meta property=\"og:image\" content=\"${item.title.poster(HOST)}\">",
                    "<script>SeoData.Subject = \"$name\"; SeoData.Id = ${postId(item.title, item.season, item.episode)};" +
                        " var Player = { ServersWatch : ${SiteData.json.writeValueAsString(servers)} };</script>")
            }
            else -> notFound()
        }
    }
}
