/*
 * Stand-in for the ReCloud player host (cdn.4animo.xyz), not part of the app: the embed page of an
 * AniList entry's episode (subbed only; a dub is not found), its sources answer and the HLS stream
 * they name (HlsStub, under /hls/<key>/), computed from stubs/sites/titles.json (entry ids as in AniListStub).
 */
package stubs

import com.sun.net.httpserver.HttpExchange

object ReCloudStub {
    private val embed = Regex("""^/embed/ani/(\d+)/(\d+)/(sub|dub)$""")
    private val sources = Regex("""^/api/sources/(\d+)/(\d+)$""")
    private val hls = Regex("""^/hls/([^/]+)/([^/]+)$""")

    /** The playable key of entry [id]'s episode [episode]. */
    private fun key(id: String, episode: String): String? {
        val t = SiteData.byId(id.toInt() / 10) ?: return null
        val season = id.toInt() % 10
        return (if (season == 0) t.key().takeIf { episode == "1" } else t.key(season, episode.toInt()))
            ?.takeIf { SiteData.playable(it) != null }
    }

    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        val e = embed.matchEntire(path)
        val s = sources.matchEntire(path)
        val h = hls.matchEntire(path)?.takeIf { SiteData.playable(it.groupValues[1]) != null }
        when {
            e != null && e.groupValues[3] == "sub" -> {
                key(e.groupValues[1], e.groupValues[2]) ?: return notFound()
                html("<title>player</title>", "<script>const sourcesUrl = '/api/sources/${e.groupValues[1]}/${e.groupValues[2]}';</script>")
            }
            s != null -> {
                val key = key(s.groupValues[1], s.groupValues[2]) ?: return notFound()
                json(mapOf("sources" to listOf(mapOf("file" to "/hls/$key/master.m3u8", "type" to "hls")),
                    "tracks" to listOf(mapOf("file" to "/subs/$key/ar.vtt", "label" to "Arabic", "kind" to "captions"))))
            }
            h != null -> HlsStub.serve(this, "/hls/${h.groupValues[1]}", h.groupValues[1], h.groupValues[2].takeIf { it != "master.m3u8" })
            else -> notFound()
        }
    }
}
