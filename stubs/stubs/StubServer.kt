/*
 * Stand-in, not part of the app: one local HTTPS server on 127.0.0.1:443 for the outside hosts
 * that stubs/hosts points at this machine. It routes each request by its Host header to the
 * stand-in for that host; their answers are computed from the request and the data files in stubs/.
 * Its certificate (build/stubs-key.p12, made by tools/generate.py) is trusted by the runs' trust store.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    val dir = File(System.getProperty("stubs.dir") ?: "stubs")
    private val keyStore = File(System.getProperty("stubs.keystore") ?: "build/stubs-key.p12")
    private val routes: Map<String, (HttpExchange) -> Unit> = mapOf(
        "platform.example" to PlatformStub::handle,
        "www.mp3quran.net" to QuranStub::api,
        "server7.mp3quran.net" to QuranStub::audio,
        "server8.mp3quran.net" to QuranStub::audio,
        "server11.mp3quran.net" to QuranStub::audio,
        "server12.mp3quran.net" to QuranStub::audio,
        "iptv-org.github.io" to IptvStub::api,
        "streams.iptv.example" to IptvStub::media,
    )
    private var server: HttpsServer? = null

    /** Starts the server once per process; later calls keep the running one. */
    @Synchronized
    fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12").apply {
            keyStore.inputStream().use { load(it, "stubs-key".toCharArray()) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, "stubs-key".toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            createContext("/") { exchange ->
                exchange.use {
                    val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
                    val route = routes[host]
                    if (route == null) exchange.sendResponseHeaders(421, -1) else route(exchange)
                }
            }
            start()
        }
    }
}
