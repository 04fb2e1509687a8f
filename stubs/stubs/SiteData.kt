/*
 * Stand-in support, not part of the app: the titles (stubs/sites/titles.json) that every stand-in
 * site renders its pages from, and the small request/answer helpers those stand-ins share.
 * Episode pages of every site lead to the stand-in embed host (EmbedHostStub), as stubs/README-embed.txt says.
 */
package stubs

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder

data class StubTitle(
    val id: Int,
    val slug: String,
    val kind: String,
    val ar: String,
    val en: String,
    val year: Int,
    val era: String,
    val nationality: String,
    val genres: List<String>,
    val plot: String,
    /** Episodes per season; empty for a movie. */
    val seasons: List<Int>,
) {
    val movie: Boolean get() = kind == "movie"

    /** Arabic title of a season page: the first season carries none. */
    fun arSeason(season: Int) = if (season == 1) ar else "$ar الموسم $season"

    fun matches(query: String): Boolean {
        val q = query.trim()
        return q.isNotEmpty() && (ar.contains(q, true) || en.contains(q, true))
    }

    /** The key of a playable: "<slug>" for the movie, "<slug>-s<season>e<episode>" for an episode. */
    fun key(season: Int? = null, episode: Int? = null) = if (season == null) slug else "$slug-s${season}e$episode"

    fun poster(host: String) = "https://$host/images/$slug.jpg"
}

/** A playable found by its key: the title and, for an episode, its season and number. */
data class StubPlayable(val title: StubTitle, val season: Int?, val episode: Int?)

object SiteData {
    val json = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    val titles: List<StubTitle> by lazy { json.readValue(File(StubServer.dir, "sites/titles.json")) }

    fun search(query: String) = titles.filter { it.matches(query) }
    fun bySlug(slug: String) = titles.firstOrNull { it.slug == slug }
    fun byId(id: Int?) = titles.firstOrNull { it.id == id }

    private val keyPattern = Regex("""^([a-z0-9-]+?)(?:-s(\d+)e(\d+))?$""")

    /** The movie or episode a key names, when the data holds it. */
    fun playable(key: String): StubPlayable? {
        val m = keyPattern.matchEntire(key) ?: return null
        val title = bySlug(m.groupValues[1]) ?: return null
        if (m.groupValues[2].isEmpty()) return if (title.movie) StubPlayable(title, null, null) else null
        val season = m.groupValues[2].toInt()
        val episode = m.groupValues[3].toInt()
        return if (episode in 1..(title.seasons.getOrNull(season - 1) ?: 0)) StubPlayable(title, season, episode) else null
    }

    /** The embed page on the stand-in embed host that plays [key] for [site]. */
    fun embed(site: String, key: String) = "https://$EMBED_HOST/e/$site-$key"

    /** The media file on the stand-in embed host for [key] of [site]. */
    fun file(site: String, key: String) = "https://$EMBED_HOST/v/$site-$key.wav"

    const val EMBED_HOST = "uqload.com"
    const val EMBED_LABEL = "Uqload"
}

fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** One request to a stand-in, and its answer. */
class StubRequest(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = URLDecoder.decode(exchange.requestURI.rawPath.replace("+", "%2B"), "UTF-8")
    val query: Map<String, String> = params(exchange.requestURI.rawQuery)
    val form: Map<String, String> by lazy { params(exchange.requestBody.readBytes().decodeToString()) }
    val body: String by lazy { exchange.requestBody.readBytes().decodeToString() }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun cookie(name: String): String? = header("Cookie")?.split(';')?.map { it.trim() }
        ?.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    fun reply(code: Int, text: String, type: String = "text/html; charset=utf-8", headers: Map<String, String> = emptyMap()) =
        send(code, text.toByteArray(), type, headers)

    fun send(code: Int, bytes: ByteArray, type: String, headers: Map<String, String> = emptyMap()) {
        exchange.responseHeaders.add("Content-Type", type)
        headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    fun html(head: String, body: String) =
        reply(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\">$head</head><body>$body</body></html>")
    fun json(value: Any, headers: Map<String, String> = emptyMap()) =
        reply(200, SiteData.json.writeValueAsString(value), "application/json", headers)
    fun notFound() = reply(404, "not found", "text/plain")
    fun redirect(location: String) = reply(302, "", headers = mapOf("Location" to location))

    private fun params(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
}
