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
        "web.topcinema.io" to TopCinemaStub::handle,
        "tuktukhd.com" to TukTukStub::handle,
        "tv10.egydead.live" to EgyDeadStub::handle,
        "shaahiied4u.net" to Shahid4uStub::handle,
        "lodynet.watch" to LodynetStub::handle,
        "www.kartoney.com" to KartoneyStub::handle,
        "www.dima-toon.com" to DimaToonStub::handle,
        "arabseed.store" to ArabSeedStub::handle,
        "vod.q-drama.com" to QDramaStub::handle,
        "www.dimakids.com" to DimaKidsStub::handle,
        "vixsrc.to" to VixSrcStub::handle,
        "api.themoviedb.org" to TmdbStub::handle,
        "cdn.4animo.xyz" to ReCloudStub::handle,
        "animeslayer.to" to AnimeSlayerStub::handle,
        "graphql.anilist.co" to AniListStub::handle,
        "api.tvmaze.com" to TvMazeStub::handle,
        "ak.sv" to AkwamStub::handle,
        "streamwish.com" to EmbedHostStub::handle,
        "vidhide.com" to EmbedHostStub::handle,
        "uqload.com" to EmbedHostStub::handle,
        "vidmoly.to" to EmbedHostStub::handle,
        "filemoon.sx" to EmbedHostStub::handle,
        "lulustream.com" to EmbedHostStub::handle,
        "dood.la" to EmbedHostStub::handle,
        "mixdrop.co" to EmbedHostStub::handle,
        "voe.sx" to EmbedHostStub::handle,
        "streamtape.com" to EmbedHostStub::handle,
        "ok.ru" to EmbedHostStub::handle,
        "www.mp3quran.net" to QuranStub::api,
        "server7.mp3quran.net" to QuranStub::audio,
        "server8.mp3quran.net" to QuranStub::audio,
        "server11.mp3quran.net" to QuranStub::audio,
        "server12.mp3quran.net" to QuranStub::audio,
        "iptv-org.github.io" to IptvStub::api,
        "streams.iptv.example" to IptvStub::media,
        "raw.repo.example" to RepoStub::handle,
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

    /** Stops the server, so no outside host answers until [start] runs again. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }
}
