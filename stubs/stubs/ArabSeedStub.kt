/*
 * Stand-in for the ArabSeed site (arabseed.store), not part of the app: search cards, one page per
 * season of a series, movie and episode pages and their watch pages, rendered from
 * stubs/sites/titles.json.
 */
package stubs

import com.sun.net.httpserver.HttpExchange

object ArabSeedStub {
    private const val HOST = "arabseed.store"
    private const val SUFFIX = " - عرب سيد"
    private val seriesPath = Regex("""^/series-([a-z0-9-]+)-s(\d+)/$""")
    private val playPath = Regex("""^/(?:movie|episode)-([a-z0-9-]+)/(watch/)?$""")

    private fun seriesName(t: StubTitle, season: Int) = "مسلسل ${t.arSeason(season)}"

    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        val series = seriesPath.matchEntire(path)
        val play = playPath.matchEntire(path)
        when {
            path == "/" && query.containsKey("s") -> html("<title>بحث$SUFFIX</title>",
                SiteData.search(query["s"].orEmpty()).flatMap { t ->
                    if (t.movie) listOf("/movie-${t.slug}/" to "فيلم ${t.ar}")
                    else t.seasons.indices.map { i -> "/series-${t.slug}-s${i + 1}/" to seriesName(t, i + 1) }
                }.joinToString("") { (url, name) ->
                    "<a class=\"movie__block\" href=\"$url\" title=\"${esc(name + SUFFIX)}\"><img data-src=\"https://$HOST/images/x.jpg\" alt=\"${esc(name)}\"></a>"
                })
            series != null -> {
                val t = SiteData.bySlug(series.groupValues[1])?.takeIf { !it.movie } ?: return notFound()
                val season = series.groupValues[2].toInt()
                val count = t.seasons.getOrNull(season - 1) ?: return notFound()
                html(head(t, seriesName(t, season)), facts(t) + "<div class=\"episodes__list\">" + (1..count).joinToString("") { e ->
                    "<a href=\"/episode-${t.key(season, e)}/\">الحلقة $e</a>"
                } + "</div>")
            }
            play != null -> {
                val key = play.groupValues[1]
                val item = SiteData.playable(key) ?: return notFound()
                if (play.groupValues[2].isNotEmpty()) {
                    return html("<title>مشاهدة$SUFFIX</title>", "<ul class=\"servers__list\">" +
                        "<li data-src=\"${SiteData.embed("arabseed", key)}\">${SiteData.EMBED_LABEL}</li></ul>")
                }
                val name = if (item.season == null) "فيلم ${item.title.ar}" else "${seriesName(item.title, item.season)} الحلقة ${item.episode}"
                html(head(item.title, name), facts(item.title) + "<a class=\"watch__btn\" href=\"${path}watch/\">مشاهدة</a>")
            }
            else -> notFound()
        }
    }

    private fun head(t: StubTitle, name: String) =
        "<title>${esc(name + SUFFIX)}</title><meta property=\"og:title\" content=\"${esc(name + SUFFIX)}\">" +
            "<meta property=\"og:image\" content=\"${t.poster(HOST)}\">"

    private fun facts(t: StubTitle) = "<div class=\"post__story\">${esc(t.plot)}</div>" +
        "<a href=\"/release-year/${t.year}/\">${t.year}</a>" + t.genres.joinToString("") { "<a href=\"/genre/${esc(it)}/\">${esc(it)}</a>" }
}
