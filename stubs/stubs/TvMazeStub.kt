/*
 * Stand-in for the TVmaze API (api.tvmaze.com), not part of the app: show search, IMDb lookup, a show
 * with its next episode embedded, and a show's episode list, all computed from
 * stubs/schedule/shows.json and the time of the request (ScheduleData).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.time.ZoneOffset

object TvMazeStub {
    private val show = Regex("""^/shows/(\d+)$""")
    private val episodes = Regex("""^/shows/(\d+)/episodes$""")

    private fun StubShow.json(): Map<String, Any?> = mapOf(
        "id" to tvmaze, "name" to name, "type" to "Scripted", "language" to language, "status" to status,
        "premiered" to premiered, "ended" to ended,
        "network" to mapOf("name" to "$name TV", "country" to country?.let { mapOf("code" to it) }),
        "externals" to mapOf("imdb" to imdb),
    )

    private fun StubShow.episode(number: Int): Map<String, Any?> {
        val at = airsAt(number)!!.atOffset(ZoneOffset.UTC)
        return mapOf(
            "id" to tvmaze!! * 1000 + number, "name" to "Episode $number", "season" to season, "number" to number,
            "type" to "regular", "airdate" to at.toLocalDate().toString(), "airtime" to at.toLocalTime().toString(),
            "airstamp" to at.toString(),
        )
    }

    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        val tv = ScheduleData.shows.filter { it.tvmaze != null }
        val byId = (show.matchEntire(path) ?: episodes.matchEntire(path))?.groupValues?.get(1)?.toInt()
            ?.let { id -> tv.firstOrNull { it.tvmaze == id } ?: return notFound() }
        when {
            path == "/search/shows" -> {
                val q = query["q"].orEmpty().trim()
                // Every hit gets a fixed score of 1.0, whereas TVmaze gives search results
                // relevance scores that vary.
                json(tv.filter { q.isNotEmpty() && it.name.contains(q, true) }.map { mapOf("score" to 1.0, "show" to it.json()) })
            }
            // A match is answered with the show's JSON at once, whereas TVmaze answers a found
            // lookup with a 301 redirect to the show's URL.
            path == "/lookup/shows" -> json(tv.firstOrNull { it.imdb != null && it.imdb == query["imdb"] }?.json() ?: return notFound())
            byId != null && path.endsWith("/episodes") ->
                json((1..(byId.nextNumber() ?: 0)).map { byId.episode(it) })
            byId != null -> json(byId.json() + if (query["embed"] == "nextepisode" && byId.firstAirs != null)
                mapOf("_embedded" to mapOf("nextepisode" to byId.episode(byId.nextNumber()!!))) else emptyMap())
            else -> notFound()
        }
    }
}
