/*
 * Stand-in for the video hosts that the link extractors (com.elvarex.cloudstream3.extractors) read,
 * not part of the app. Every host in stubs/embeds.properties answers, for any video id:
 *   GET https://<host>/e/<id>      the embed page, in the host's shape from embeds.properties:
 *                                  "source": <video><source src="/v/<id>.wav"></video>
 *                                  "setup":  <script>player.setup({ file: "https://<host>/v/<id>.wav" })</script>
 *                                  an id listed under "removed" gets a page with no player
 *   GET https://<host>/v/<id>.wav  a half-second 8 kHz mono tone, its pitch computed from the id
 * Hosts: streamwish.com, vidhide.com, uqload.com, vidmoly.to, filemoon.sx, lulustream.com (setup);
 * dood.la, mixdrop.co, voe.sx, streamtape.com, ok.ru (source).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Properties
import kotlin.math.PI
import kotlin.math.sin

object EmbedHostStub {
    private val data = Properties().apply { File(StubServer.dir, "embeds.properties").reader().use { load(it) } }
    private val removed = data.getProperty("removed").split(',').map { it.trim() }.toSet()

    fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        val id = path.substringAfterLast('/')
        when {
            path.startsWith("/e/") && id.isNotEmpty() ->
                send(exchange, 200, "text/html; charset=utf-8", page(host, id).toByteArray())
            path.startsWith("/v/") && id.endsWith(".wav") && id.removeSuffix(".wav") !in removed ->
                send(exchange, 200, "audio/wav", tone(id.removeSuffix(".wav")))
            else -> send(exchange, 404, "text/plain", "Not found".toByteArray())
        }
    }

    private fun page(host: String, id: String): String {
        val player = when {
            id in removed -> "<p>This video was removed.</p>"
            data.getProperty(host) == "setup" ->
                "<div id=\"player\"></div><script>player.setup({ file: \"https://$host/v/$id.wav\" });</script>"
            else -> "<video controls><source src=\"/v/$id.wav\" type=\"audio/wav\"></video>"
        }
        return "<!DOCTYPE html><html><head><title>$id</title></head><body>$player</body></html>"
    }

    /** A WAV of 0.5 s, 8-bit mono at 8 kHz, with a tone between 220 and 660 Hz picked by [id]. */
    private fun tone(id: String): ByteArray {
        val rate = 8000
        val samples = rate / 2
        val hz = 220 + Math.floorMod(id.hashCode(), 441)
        val out = ByteArrayOutputStream()
        fun int(v: Int, bytes: Int) = repeat(bytes) { out.write(v shr (8 * it) and 0xff) }
        out.write("RIFF".toByteArray()); int(36 + samples, 4); out.write("WAVEfmt ".toByteArray())
        int(16, 4); int(1, 2); int(1, 2); int(rate, 4); int(rate, 4); int(1, 2); int(8, 2)
        out.write("data".toByteArray()); int(samples, 4)
        repeat(samples) { out.write((128 + 100 * sin(2 * PI * hz * it / rate)).toInt()) }
        return out.toByteArray()
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
