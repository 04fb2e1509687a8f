/*
 * Stand-in for the mp3quran API (QuranCatalogRepo's https://www.mp3quran.net/api/v3/) and its audio
 * hosts (the recordings' servers, https://serverN.mp3quran.net/<folder>/), not part of the app.
 * The answers are computed from stubs/quran/reciters.json and stubs/quran/suwar.json and the
 * request: `reciters` and `suwar` in Arabic (`language=ar`, the default) or English
 * (`language=eng`), in the API's shape; `<folder>/NNN.mp3` gives one second of a WAV tone whose
 * pitch follows the surah, for a surah the recording on that host and folder holds, else 404.
 */
package stubs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

object QuranStub {
    private val json = ObjectMapper()
    private val reciters = json.readTree(File(StubServer.dir, "quran/reciters.json"))
    private val suwar = json.readTree(File(StubServer.dir, "quran/suwar.json"))
    private val recordings = reciters.flatMap { it.path("moshaf") }

    fun api(exchange: HttpExchange) {
        val language = query(exchange)["language"] ?: "ar"
        // Any language value other than ar gives the English names here, while the real mp3quran
        // API also has names in further languages.
        val name = if (language == "ar") "ar" else "en"
        val answer = when (exchange.requestURI.path.removeSuffix("/")) {
            "/api/v3/reciters" -> mapOf("reciters" to reciters.map { reciter(it, name) })
            "/api/v3/suwar" -> mapOf("suwar" to suwar.map {
                mapOf("id" to it.path("id").asInt(), "name" to it.path(name).asText(), "makkia" to it.path("makkia").asInt())
            })
            else -> null
        }
        val bytes = json.writeValueAsBytes(answer ?: mapOf("error" to "not found"))
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    fun audio(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val server = "https://" + exchange.requestHeaders.getFirst("Host").substringBefore(':') + path.substringBeforeLast('/') + "/"
        val surah = Regex("(\\d{3})\\.mp3").matchEntire(path.substringAfterLast('/'))?.groupValues?.get(1)?.toInt()
        val recording = recordings.firstOrNull { it.path("server").asText() == server }
        if (surah == null || recording == null || surah !in surahs(recording)) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        // The answer is a WAV tone sent as audio/wav under an .mp3 name, while the real mp3quran
        // hosts serve MP3 recordings.
        val bytes = tone(220.0 + surah * 2)
        exchange.responseHeaders.add("Content-Type", "audio/wav")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun reciter(r: JsonNode, name: String) = mapOf(
        "id" to r.path("id").asInt(),
        "name" to r.path(name).asText(),
        "letter" to r.path(name).asText().take(1),
        "moshaf" to r.path("moshaf").map { m ->
            val list = surahs(m)
            mapOf(
                "id" to m.path("id").asInt(),
                "name" to m.path(name).asText(),
                "server" to m.path("server").asText(),
                "surah_total" to list.size,
                "moshaf_type" to m.path("moshaf_type").asInt(),
                "rewaya_id" to m.path("rewaya_id").asInt(),
                "surah_list" to list.joinToString(","),
            )
        },
    )

    /** "1-3,18" gives [1, 2, 3, 18]. */
    private fun surahs(recording: JsonNode): List<Int> = recording.path("surahs").asText().split(",").flatMap { part ->
        val (from, to) = part.split("-").let { it.first().trim().toInt() to it.last().trim().toInt() }
        (from..to).toList()
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to it.substringAfter("=") }

    /** One second of 16-bit mono PCM at 8 kHz in a WAV container. */
    private fun tone(hz: Double): ByteArray {
        val rate = 8000
        val pcm = ByteArrayOutputStream()
        repeat(rate) { i ->
            val v = (sin(2 * PI * hz * i / rate) * 6000).toInt()
            pcm.write(v and 0xff); pcm.write((v shr 8) and 0xff)
        }
        val data = pcm.toByteArray()
        val out = ByteArrayOutputStream()
        fun int(v: Int, n: Int) = repeat(n) { out.write((v shr (8 * it)) and 0xff) }
        out.write("RIFF".toByteArray()); int(36 + data.size, 4); out.write("WAVEfmt ".toByteArray())
        int(16, 4); int(1, 2); int(1, 2); int(rate, 4); int(rate * 2, 4); int(2, 2); int(16, 2)
        out.write("data".toByteArray()); int(data.size, 4); out.write(data)
        return out.toByteArray()
    }
}
