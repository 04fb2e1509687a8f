/*
 * Stand-in for the iptv-org API (IptvOrgImporter's https://iptv-org.github.io/api/<collection>.json)
 * and for the hosts its streams and logos live on, not part of the app. The answers are computed from
 * stubs/iptv/channels.json and the request: the API's channels, streams, feeds, logos, countries and
 * blocklist collections in its shape; streams on https://streams.iptv.example/<channel>/<n>.mp4 give
 * one second of a WAV tone whose pitch follows the stream, or 404 for a stream marked dead; logos on
 * https://streams.iptv.example/logo/<channel>.png give a small solid PNG coloured from the channel id.
 */
package stubs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

object IptvStub {
    private const val MEDIA = "https://streams.iptv.example"
    private val json = ObjectMapper()
    private val data = json.readTree(File(StubServer.dir, "iptv/channels.json"))
    private val channels = data.path("channels").toList()

    fun api(exchange: HttpExchange) {
        // Every channel here gets an empty alt_names, null closed, replaced_by and website, and
        // exactly one feed (id SD, main), and every stream a null feed; the iptv-org API fills
        // these per channel and lists each channel's own feeds. Countries here carry only code and
        // name, without the languages and flag the API also gives.
        val answer: List<Any?>? = when (exchange.requestURI.path) {
            "/api/channels.json" -> channels.map { c ->
                mapOf(
                    "id" to c.text("id"), "name" to c.text("name"), "alt_names" to emptyList<String>(),
                    "network" to c.text("network"), "owners" to c.path("owners").map { it.asText() },
                    "country" to c.text("country"), "categories" to c.path("categories").map { it.asText() },
                    "is_nsfw" to c.path("is_nsfw").asBoolean(false), "closed" to null, "replaced_by" to null,
                    "website" to null,
                )
            }
            "/api/streams.json" -> channels.flatMap { c ->
                c.path("streams").mapIndexed { n, s ->
                    mapOf(
                        "channel" to c.text("id"), "feed" to null, "title" to c.text("name"),
                        "url" to (s.text("url") ?: "$MEDIA/${c.text("id")}/$n.mp4"), "referrer" to null,
                        "user_agent" to null, "quality" to s.text("quality"), "labels" to s.path("labels").map { it.asText() },
                    )
                }
            }
            "/api/feeds.json" -> channels.map { c ->
                mapOf("channel" to c.text("id"), "id" to "SD", "is_main" to true, "languages" to c.path("languages").map { it.asText() })
            }
            "/api/logos.json" -> channels.filter { it.path("logo").asBoolean(false) }.map { c ->
                mapOf(
                    "channel" to c.text("id"), "feed" to null, "in_use" to true, "width" to 64, "height" to 64,
                    "format" to "PNG", "url" to "$MEDIA/logo/${c.text("id")}.png",
                )
            }
            "/api/countries.json" -> data.path("countries").map { mapOf("code" to it.text("code"), "name" to it.text("name")) }
            "/api/blocklist.json" -> data.path("blocklist").map { mapOf("channel" to it.text("channel"), "reason" to it.text("reason")) }
            else -> null
        }
        if (answer == null) return exchange.sendResponseHeaders(404, -1)
        send(exchange, "application/json", json.writeValueAsBytes(answer))
    }

    fun media(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.trim('/').split('/')
        if (parts.size == 2 && parts[0] == "logo") {
            val channel = channels.firstOrNull { "${it.text("id")}.png" == parts[1] } ?: return exchange.sendResponseHeaders(404, -1)
            return send(exchange, "image/png", png(channel.text("id").hashCode()))
        }
        val n = parts.getOrNull(1)?.removeSuffix(".mp4")?.toIntOrNull()
        val stream = channels.firstOrNull { it.text("id") == parts[0] }?.path("streams")?.get(n ?: -1)
        if (parts.size != 2 || stream == null || stream.path("dead").asBoolean(false)) return exchange.sendResponseHeaders(404, -1)
        send(exchange, "audio/wav", tone(330.0 + n!! * 55))
    }

    private fun JsonNode.text(name: String): String? = path(name).takeIf { it.isTextual }?.asText()

    private fun send(exchange: HttpExchange, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun png(rgb: Int): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, rgb or 0x404040)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** One second of 16-bit mono PCM at 8 kHz in a WAV container. */
    private fun tone(hz: Double): ByteArray {
        val rate = 8000
        val out = ByteArrayOutputStream()
        fun int(v: Int, n: Int) = repeat(n) { out.write((v shr (8 * it)) and 0xff) }
        out.write("RIFF".toByteArray()); int(36 + rate * 2, 4); out.write("WAVEfmt ".toByteArray())
        int(16, 4); int(1, 2); int(1, 2); int(rate, 4); int(rate * 2, 4); int(2, 2); int(16, 2)
        out.write("data".toByteArray()); int(rate * 2, 4)
        repeat(rate) { int((kotlin.math.sin(2 * Math.PI * hz * it / rate) * 6000).toInt(), 2) }
        return out.toByteArray()
    }
}
