package com.elvarex.cloudstream3.contentlayer.sources.vixsrc

import com.fasterxml.jackson.core.type.TypeReference
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.contentlayer.sources.common.BuiltInSource
import com.elvarex.cloudstream3.json
import com.elvarex.cloudstream3.mapper
import com.elvarex.cloudstream3.metaproviders.TmdbLink
import com.elvarex.cloudstream3.metaproviders.TmdbProvider
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.utils.newExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import com.elvarex.cloudstream3.utils.Qualities
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.SerializationException

/**
 * vixsrc.to — an embed/HLS host keyed on TMDB ids, **not** a content catalog.
 *
 * `search` leans on TMDB (metadata + id only) and keeps only the hits the vixsrc
 * id-API actually hosts. Latin-script queries are first narrowed to titles matching
 * the query; other scripts just take the first few TMDB hits. `loadLinks` decodes
 * the [TmdbLink] from the episode data and streams the api→embed→playlist chain.
 */
class VixSrcProvider : TmdbProvider(), BuiltInSource {

    override var name = NAME
    override var mainUrl = "https://vixsrc.to"
    override var lang = "en"
    override val hasDownloadSupport = false
    override val hasMainPage = false
    override val useMetaLoadResponse = true
    override val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)

    override suspend fun search(query: String): List<SearchResponse> {
        val q = query.trim()
        // Queries under two characters after trimming return nothing without any request.
        if (q.length < 2) return emptyList()
        // Only the first TMDB page is used, keeping only movies and series.
        val results = super.search(q, 1)?.items.orEmpty()
            .filter { it.type == TvType.Movie || it.type == TvType.TvSeries }
        // Latin queries are title-filtered and then capped at 8 checks; other scripts skip the
        // filter and are capped at 3.
        val found = if (VixSrcParser.isLatinQuery(q)) {
            results.filter { VixSrcParser.titleMatches(q, it.name) }.take(MAX_CHECKED)
        } else {
            results.take(MAX_OTHER_SCRIPT)
        }
        // Check every candidate against the vixsrc API in parallel.
        return coroutineScope {
            // One request per candidate runs concurrently; awaitAll keeps TMDB order and unhosted
            // hits become null and are removed.
            found.map { hit ->
                async { if (hosted(hit)) hit else null }
            }.awaitAll().filterNotNull()
        }
    }

    /**
     * Whether vixsrc serves [hit]; TV shows are checked with episode 1 of season 1.
     * Any failure counts as not hosted.
     */
    internal suspend fun hosted(hit: SearchResponse): Boolean {
        val id = hit.id ?: return false
        val path = if (hit.type == TvType.TvSeries) {
            // Series are probed with season 1 episode 1 only, so a show without that episode on
            // vixsrc is dropped.
            VixSrcParser.apiPath(id, 1, 1)
        } else {
            VixSrcParser.apiPath(id, null, null)
        }
        // Network errors and timeouts count as not hosted, so one failed check drops only that hit
        // instead of failing the whole search.
        return runCatching {
            val response = app.get("$mainUrl$path", referer = "$mainUrl/", timeout = CHECK_TIMEOUT_S)
            response.isSuccessful && VixSrcParser.embedUrl(response.text, mainUrl) != null
        }.getOrDefault(false)
    }

    /**
     * `data` is a `com.elvarex.cloudstream3.metaproviders.TmdbLink` JSON — decode
     * it with the api's json and fall back to Jackson when no serializer is found or
     * decoding fails. TV episodes carry `season`/`episode`, movies don't. Then:
     *   1. `app.get("$mainUrl${VixSrcParser.apiPath(tmdbId, season, episode)}",
     *      referer = "$mainUrl/")` → read its text → `VixSrcParser.embedUrl(text, mainUrl)`;
     *   2. `app.get(embedUrl, referer = "$mainUrl/")` → `VixSrcParser.masterPlaylist(text)`;
     *   3. on success `callback(newExtractorLink(this.name, this.name, playlistUrl,
     *      ExtractorLinkType.M3U8) { referer = "$mainUrl/"; quality = Qualities.Unknown.value })`
     *      and return `true`; malformed data, non-2xx, no embed or no playlist
     *      `return false`.
     */
    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    ): Boolean {
        val link = runCatching {
            // Try the generated serializer first, then a contextual one from the json module; a
            // failed lookup gives null instead of throwing.
            val tmdbLinkSerializer = runCatching {
                TmdbLink.serializer()
            }.getOrNull() ?: runCatching {
                json.serializersModule.getContextual(TmdbLink::class)
            }.getOrNull()

            // A SerializationException is logged and any other failure is dropped; both leave null
            // and fall through to Jackson.
            val decoded = tmdbLinkSerializer?.let {
                try {
                    json.decodeFromString(it, data)
                } catch (e: SerializationException) {
                    logError(e)
                    null
                } catch (e: Throwable) {
                    null
                }
            }
            // Jackson is used when no serializer resolved or decoding gave null; if it throws too,
            // the outer runCatching turns that into false.
            decoded ?: mapper.readValue(data, object : TypeReference<TmdbLink>() {})
        }.getOrNull() ?: return false

        // Without a TMDB id no api path can be built, so no link is emitted.
        val tmdbId = link.tmdbID ?: return false
        val apiPath = VixSrcParser.apiPath(tmdbId, link.season, link.episode)

        val api = app.get("$mainUrl$apiPath", referer = "$mainUrl/", timeout = REQUEST_TIMEOUT_S)
        if (!api.isSuccessful) return false

        val embed = VixSrcParser.embedUrl(api.text, mainUrl) ?: return false

        val playlistPage = app.get(embed, referer = "$mainUrl/", timeout = REQUEST_TIMEOUT_S)
        if (!playlistPage.isSuccessful) return false

        val playlistUrl = VixSrcParser.masterPlaylist(playlistPage.text) ?: return false
        callback.invoke(
            newExtractorLink(
                source = name,
                name = name,
                url = playlistUrl,
                ExtractorLinkType.M3U8
            ) {
                // The stream uses the same site-root referer as the api and embed requests.
                this.referer = "$mainUrl/"
                quality = Qualities.Unknown.value
            }
        )

        return true
    }

    companion object {
        const val NAME = "VixSrc"
        private const val REQUEST_TIMEOUT_S = 15L
        // Timeout of the hosting check run for each search candidate.
        private const val CHECK_TIMEOUT_S = 8L
        // Most title-matching candidates checked for a Latin-script query.
        private const val MAX_CHECKED = 8
        // Most candidates checked for a query in another script (not title-filtered).
        private const val MAX_OTHER_SCRIPT = 3
    }
}
