/*
 * Stand-in for AnimeSlayer's catalog API (animeslayer.to), not part of the app. The titles are
 * computed from stubs/animeslayer/catalog.json: each series in seasons 1..N (season 2 on is
 * "<name> <n>"), then the movies; the i-th title is dated i % 3 years before this year.
 * `/api/search.php?q=` answers the titles whose year equals the query or whose name contains it,
 * in the API's shape (title, href, type, season, image, status). Other paths: 404.
 */
package stubs

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.time.Year

object AnimeSlayerStub {
    private const val HOST = "https://animeslayer.to"

    private data class Entry(val name: String, val slug: String, val movie: Boolean, val year: Int, val ongoing: Boolean)

    private val entries: List<Entry> by lazy {
        val data: JsonNode = SiteData.json.readTree(File(StubServer.dir, "animeslayer/catalog.json"))
        val seasons = data.path("seasons").asInt(1)
        val names = data.path("series").map { it.asText() }.flatMap { name ->
            (1..seasons).map { s -> (if (s == 1) name else "$name $s") to false }
        } + data.path("movies").map { it.asText() to true }
        val now = Year.now().value
        names.mapIndexed { i, (name, movie) ->
            Entry(name, name.lowercase().replace(' ', '-'), movie, now - i % 3, ongoing = !movie && i % 2 == 0)
        }
    }

    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        if (path != "/api/search.php") return notFound()
        val q = query["q"].orEmpty().trim().lowercase()
        json(entries.filter { q.isNotEmpty() && (it.year.toString() == q || q in it.name.lowercase()) }.map {
            mapOf(
                "title" to it.name,
                "href" to "$HOST/title/${it.slug}",
                "type" to if (it.movie) "فيلم" else "مسلسل",
                "season" to it.year.toString(),
                "image" to "$HOST/images/${it.slug}.jpg",
                "status" to if (it.ongoing) "مستمر" else "مكتمل",
            )
        })
    }
}
