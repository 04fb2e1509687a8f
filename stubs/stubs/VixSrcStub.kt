/*
 * Stand-in for the VixSrc host (vixsrc.to), not part of the app: its id API (movie, or a series
 * episode by TMDB id) and the embed page holding the signed playlist address, computed from
 * stubs/sites/titles.json and the request.
 */
package stubs

import com.sun.net.httpserver.HttpExchange

object VixSrcStub {
    private val api = Regex("""^/api/(?:movie/(\d+)|tv/(\d+)/(\d+)/(\d+))$""")
    private val embed = Regex("""^/embed/(\d+)(?:/(\d+)/(\d+))?$""")

    private fun key(id: String, season: String, episode: String): String? {
        val t = SiteData.byId(id.toIntOrNull()) ?: return null
        val key = if (season.isEmpty()) t.key() else t.key(season.toInt(), episode.toInt())
        return key.takeIf { SiteData.playable(it) != null }
    }

    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        val a = api.matchEntire(path)
        val e = embed.matchEntire(path)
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
            else -> notFound()
        }
    }
}
