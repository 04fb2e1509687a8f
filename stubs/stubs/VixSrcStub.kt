/*
 * Stand-in for the VixSrc host (vixsrc.to), not part of the app: its id API (movie, or a series
 * episode by TMDB id), the embed page holding the signed playlist address and that playlist's HLS
 * stream (HlsStub, /playlist/<key> and under it), computed from stubs/sites/titles.json and the request.
 */
package stubs

import com.sun.net.httpserver.HttpExchange

object VixSrcStub {
    private val api = Regex("""^/api/(?:movie/(\d+)|tv/(\d+)/(\d+)/(\d+))$""")
    private val embed = Regex("""^/embed/(\d+)(?:/(\d+)/(\d+))?$""")
    private val playlist = Regex("""^/playlist/([^/]+)(?:/([^/]+))?$""")

    private fun key(id: String, season: String, episode: String): String? {
        val t = SiteData.byId(id.toIntOrNull()) ?: return null
        val key = if (season.isEmpty()) t.key() else t.key(season.toInt(), episode.toInt())
        return key.takeIf { SiteData.playable(it) != null }
    }

    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        val a = api.matchEntire(path)
        val e = embed.matchEntire(path)
        val p = playlist.matchEntire(path)?.takeIf { SiteData.playable(it.groupValues[1]) != null }
        when {
            a != null -> {
                val id = a.groupValues[1].ifEmpty { a.groupValues[2] }
                key(id, a.groupValues[3], a.groupValues[4]) ?: return notFound()
                json(mapOf("src" to "/embed/$id" + if (a.groupValues[3].isEmpty()) "" else "/${a.groupValues[3]}/${a.groupValues[4]}"))
            }
            e != null -> {
                val key = key(e.groupValues[1], e.groupValues[2], e.groupValues[3]) ?: return notFound()
                val expires = System.currentTimeMillis() / 1000 + 3600
                html("<title>VixSrc</title>", "<script>window.masterPlaylist = { params: { 'token': '${key.hashCode().toUInt()}', " +
                    "'expires': '$expires', }, url: 'https://vixsrc.to/playlist/$key?b=1', }; window.canPlayFHD = true</script>")
            }
            p != null -> HlsStub.serve(this, "/playlist/${p.groupValues[1]}", p.groupValues[1], p.groupValues[2].ifEmpty { null })
            else -> notFound()
        }
    }
}
