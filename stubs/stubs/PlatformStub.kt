/*
 * Stand-in for the licence platform (BuildConfig.WOLF_PLATFORM_URL), not part of the app. It
 * always refuses: it never issues a session, a one-time code or an entitlement, and knows no
 * session token. Sign-in refusals come from stubs/platform.properties and the request (a malformed
 * email, too many requests for one email in the window, the reason listed for a known email, else
 * NOT_REGISTERED); authenticated paths answer UNAUTHENTICATED. Every answer carries serverTime.
 */
package stubs

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

object PlatformStub {
    private val json = ObjectMapper()
    private val settings = Properties().apply { File(StubServer.dir, "platform.properties").reader().use { load(it) } }
    private val emailPattern = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val loginStarts = ConcurrentHashMap<String, MutableList<Long>>()

    fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = runCatching { json.readTree(exchange.requestBody.readBytes()) }.getOrNull()
        val (status, answer) = when {
            path == "/api/v1/account/login/start" -> loginStart(body?.path("email")?.asText().orEmpty().trim().lowercase())
            // No code was ever sent, so none can be checked.
            path == "/api/v1/account/login/verify" -> refuse(400, "OTP_EXPIRED")
            path == "/api/v1/account/logout" -> 200 to mapOf<String, Any>("ok" to true)
            path == "/api/v1/releases/latest" -> 200 to mapOf<String, Any>("ok" to true)
            path.startsWith("/api/v1/") -> refuse(401, "UNAUTHENTICATED")
            else -> refuse(404, "NOT_FOUND")
        }
        val bytes = json.writeValueAsBytes(answer + ("serverTime" to System.currentTimeMillis()))
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun refuse(status: Int, error: String, vararg extra: Pair<String, Any>) =
        status to mapOf<String, Any>("ok" to false, "error" to error) + extra

    private fun loginStart(email: String): Pair<Int, Map<String, Any>> {
        if (!emailPattern.matches(email)) return refuse(400, "INVALID_EMAIL")
        val windowMs = settings.getProperty("rateWindowSeconds").toLong() * 1000
        val now = System.currentTimeMillis()
        val times = loginStarts.getOrPut(email) { mutableListOf() }
        synchronized(times) {
            times.removeAll { now - it >= windowMs }
            if (times.size >= settings.getProperty("loginStartsPerWindow").toInt()) {
                val retryAfter = (times.first() + windowMs - now + 999) / 1000
                return refuse(429, "RATE_LIMITED", "retryAfterSeconds" to retryAfter)
            }
            times.add(now)
        }
        return refuse(403, settings.getProperty("refused.$email") ?: "NOT_REGISTERED")
    }
}
