/*
 * Stand-in for the TMDB API (api.themoviedb.org/3), not part of the app: multi search, movie and
 * series details and season episode lists, rendered from stubs/sites/titles.json (a title's id is
 * its TMDB id).
 */
package stubs

import com.sun.net.httpserver.HttpExchange

object TmdbStub {
    private val details = Regex("""^/3/(movie|tv)/(\d+)$""")
    private val season = Regex("""^/3/tv/(\d+)/season/(\d+)$""")

    /**
     * Every date is January 1 of the title's year, while real TMDB gives the actual release or
     * first air date.
     */
    private fun date(t: StubTitle) = "${t.year}-01-01"

    /**
     * No API key is checked here, while real TMDB answers 401 without a valid one.
     */
    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        val d = details.matchEntire(path)
        val s = season.matchEntire(path)
        when {
            path == "/3/search/multi" -> json(mapOf("page" to 1, "total_pages" to 1, "results" to
                SiteData.search(query["query"].orEmpty()).map { t ->
                    if (t.movie) mapOf("id" to t.id, "media_type" to "movie", "title" to t.en, "release_date" to date(t), "poster_path" to "/${t.slug}.jpg")
                    else mapOf("id" to t.id, "media_type" to "tv", "name" to t.en, "first_air_date" to date(t), "poster_path" to "/${t.slug}.jpg")
                }))
            d != null -> {
                val t = SiteData.byId(d.groupValues[2].toInt())?.takeIf { it.movie == (d.groupValues[1] == "movie") } ?: return notFound()
                val common = mapOf("id" to t.id, "overview" to t.plot, "poster_path" to "/${t.slug}.jpg", "backdrop_path" to "/${t.slug}-b.jpg",
                    "genres" to t.genres.map { mapOf("name" to it) })
                json(common + if (t.movie) mapOf("title" to t.en, "release_date" to date(t))
                else mapOf("name" to t.en, "first_air_date" to date(t), "seasons" to (0..t.seasons.size).map { mapOf("season_number" to it) }))
            }
            s != null -> {
                val t = SiteData.byId(s.groupValues[1].toInt())?.takeIf { !it.movie } ?: return notFound()
                val number = s.groupValues[2].toInt()
                val count = if (number == 0) 0 else t.seasons.getOrNull(number - 1) ?: return notFound()
                json(mapOf("season_number" to number, "episodes" to (1..count).map { e ->
                    mapOf("episode_number" to e, "name" to "Episode $e", "still_path" to null)
                }))
            }
            else -> notFound()
        }
    }
}
