/*
 * Stand-in for the licence platform (BuildConfig.WOLF_PLATFORM_URL), not part of the app. It
 * always refuses: it never issues a session, a one-time code or an entitlement, and knows no
 * session token. Sign-in refusals come from stubs/platform.properties and the request (a malformed
 * email, too many requests for one email in the window, the reason listed for a known email, else
 * NOT_REGISTERED); authenticated paths answer UNAUTHENTICATED. Every answer carries serverTime.
 * Releases: the latest release of the request's platform from stubs/releases/releases.properties,
 * offered as an update when it is newer than the request's versionCode, with the sha256 and size of
 * its file, which /releases/<file> serves.
 */
package stubs

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

object PlatformStub {
    private val json = ObjectMapper()
    private val settings = Properties().apply { File(StubServer.dir, "platform.properties").reader().use { load(it) } }
    private val emailPattern = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val loginStarts = ConcurrentHashMap<String, MutableList<Long>>()
    private val releaseDir = File(StubServer.dir, "releases")
    private val releases = Properties().apply { File(releaseDir, "releases.properties").reader().use { load(it) } }

    fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/releases/")) return serveFile(exchange, path.removePrefix("/releases/"))
        val body = runCatching { json.readTree(exchange.requestBody.readBytes()) }.getOrNull()
        val (status, answer) = when {
            path == "/api/v1/account/login/start" -> loginStart(body?.path("email")?.asText().orEmpty().trim().lowercase())
            // No code was ever sent, so none can be checked.
            path == "/api/v1/account/login/verify" -> refuse(400, "OTP_EXPIRED")
            path == "/api/v1/account/logout" -> 200 to mapOf<String, Any>("ok" to true)
            path == "/api/v1/releases/latest" -> 200 to latestRelease(exchange)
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

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.query.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }

    private fun latestRelease(exchange: HttpExchange): Map<String, Any> {
        val q = query(exchange)
        val file = releases.stringPropertyNames().filter { it.endsWith(".platform") }.map { it.removeSuffix(".platform") }
            .filter { releases.getProperty("$it.platform") == q["platform"] }
            .maxByOrNull { releases.getProperty("$it.versionCode").toInt() }
            ?: return mapOf("ok" to true)
        val bytes = File(releaseDir, file).readBytes()
        val versionCode = releases.getProperty("$file.versionCode").toInt()
        val release = mapOf(
            "platform" to releases.getProperty("$file.platform"),
            "versionCode" to versionCode,
            "versionName" to releases.getProperty("$file.versionName"),
            "apkUrl" to "https://${exchange.requestHeaders.getFirst("Host")}/releases/$file",
            "sha256" to MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) },
            "sizeBytes" to bytes.size,
            "notesEn" to releases.getProperty("$file.notesEn").orEmpty(),
            "notesAr" to releases.getProperty("$file.notesAr").orEmpty(),
        )
        val current = q["versionCode"]?.toIntOrNull() ?: 0
        if (versionCode <= current) return mapOf("ok" to true, "release" to release)
        val type = if (current < releases.getProperty("$file.minVersionCode").toInt()) "REQUIRED" else "OPTIONAL"
        return mapOf("ok" to true, "release" to release, "update" to mapOf("type" to type, "release" to release))
    }

    /** Serves a release file listed in releases.properties; any other name is 404. */
    private fun serveFile(exchange: HttpExchange, name: String) {
        if (releases.getProperty("$name.platform") == null) return exchange.sendResponseHeaders(404, -1)
        val bytes = File(releaseDir, name).readBytes()
        exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
