/*
 * Serves a cartoon library as a built-in provider with no main page. search and listCartoons each
 * read the site's JSON index through KartoneyParser. load fetches a show page and maps its
 * episodes, with each part becoming a season. loadLinks fetches an episode's watch page and either
 * emits the video file itself or hands an embed to the registered extractors. Every request here
 * uses the 15-second timeout, and the urls this class builds are passed to the builders with
 * fixUrl turned off.
 */
package com.elvarex.cloudstream3.contentlayer.sources.kartoney

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.contentlayer.cartoons.CartoonLibrarySource
import com.elvarex.cloudstream3.contentlayer.cartoons.ClassicCartoons
import com.elvarex.cloudstream3.contentlayer.cartoons.ListedCartoon
import com.elvarex.cloudstream3.contentlayer.sources.common.BuiltInSource
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newTvSeriesLoadResponse
import com.elvarex.cloudstream3.newTvSeriesSearchResponse
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import com.elvarex.cloudstream3.utils.Qualities
import com.elvarex.cloudstream3.utils.loadExtractor
import com.elvarex.cloudstream3.utils.newExtractorLink

/**
 * Kartoney, a cartoon library: its JSON index lists the shows, a show page lists its
 * episodes by part, a watch page holds the video; read with [KartoneyParser].
 */
class KartoneyProvider : MainAPI(), BuiltInSource, CartoonLibrarySource {

    override var name = NAME
    override var mainUrl = "https://www.kartoney.com"
    override var lang = "ar"
    override val hasMainPage = false
    override val hasDownloadSupport = true
    override val supportedTypes = setOf(TvType.Cartoon)

    /**
     * Fetched afresh on every call; nothing here caches it, so search and listCartoons each
     * request it again.
     */
    private suspend fun index(): List<KartoneyParser.IndexEntry> =
        KartoneyParser.index(app.get("$mainUrl$INDEX_PATH", timeout = TIMEOUT_S).text)

    override suspend fun search(query: String): List<SearchResponse> {
        val q = query.trim()
        // A query shorter than two characters after trimming returns nothing without a request;
        // for example, " a " trims to "a" and stops here.
        if (q.length < 2) return emptyList()
        // A show matches when its name contains the query, ignoring case; no other field is
        // searched.
        return index().filter { it.name.contains(q, ignoreCase = true) }.map { entry ->
            newTvSeriesSearchResponse(entry.name, KartoneyParser.showUrl(mainUrl, entry.slug), TvType.Cartoon, false) {
                posterUrl = KartoneyParser.absolute(mainUrl, entry.poster)
            }
        }
    }

    override suspend fun load(url: String): LoadResponse? {
        // Only the slug is taken from the incoming url, and the show url is rebuilt from mainUrl.
        // A url without a readable slug gives null.
        val slug = KartoneyParser.slugOf(url) ?: return null
        val showUrl = KartoneyParser.showUrl(mainUrl, slug)
        val show = KartoneyParser.show(app.get(showUrl, timeout = TIMEOUT_S).text, mainUrl) ?: return null
        // A show page with no episodes yields null, the same as a page that fails to parse.
        if (show.episodes.isEmpty()) return null
        // Each part of a show is one of its seasons.
        val episodes = show.episodes.map { ep ->
            newEpisode(ep.watchUrl, {
                name = ep.name
                season = ep.part
                episode = ep.number
            }, false)
        }
        return newTvSeriesLoadResponse(show.title, showUrl, TvType.Cartoon, episodes) {
            posterUrl = show.poster
            plot = show.plot
        }
    }

    /** Every show of the index, with the playable episode counts of the video sitemap when it reads. */
    override suspend fun listCartoons(): List<ListedCartoon>? {
        // A failed or empty index gives null rather than an empty list.
        val entries = runCatching { index() }.getOrNull()?.takeIf { it.isNotEmpty() } ?: return null
        // A sitemap failure is caught on its own: the list is still returned with playableEpisodes
        // null for every show. A readable sitemap gives 0 to each show it does not count.
        val counts = runCatching {
            KartoneyParser.VideoCounts().apply {
                // Each sitemap line is fed to the counter in turn.
                app.get("$mainUrl$SITEMAP_PATH", timeout = TIMEOUT_S).text.lineSequence().forEach(::accept)
            }
        }.getOrNull()
        return entries.map { entry ->
            ListedCartoon(
                url = KartoneyParser.showUrl(mainUrl, entry.slug),
                title = entry.name,
                poster = KartoneyParser.absolute(mainUrl, entry.poster),
                decade = ClassicCartoons.parseDecade(entry.era),
                episodes = entry.episodes,
                playableEpisodes = counts?.let { it.playable[entry.slug] ?: 0 },
            )
        }
    }

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean {
        // The site root is sent as referer. A relative source is made absolute, and the raw value
        // is kept when absolute() returns null.
        val source = KartoneyParser.watchSource(app.get(data, referer = "$mainUrl/", timeout = TIMEOUT_S).text)
            ?.let { KartoneyParser.absolute(mainUrl, it) ?: it }
        // This check must pass before the non-null assertion on the next line.
        if (!KartoneyParser.playable(source)) return false
        source!!
        // A file is played as it is; anything else is an embed for the registered extractors.
        if (!KartoneyParser.isDirectFile(source)) return loadExtractor(source, "$mainUrl/", subtitleCallback, callback)
        // Reached only for a direct file: it emits one link with unknown quality and the site root
        // as referer, and this provider's name serves as both the source and the name.
        callback(
            newExtractorLink(name, name, source, ExtractorLinkType.VIDEO) {
                referer = "$mainUrl/"
                quality = Qualities.Unknown.value
            },
        )
        return true
    }

    companion object {
        const val NAME = "Kartoney"

        /** The library index and the video sitemap; their paths are not in the first commit. */
        private const val INDEX_PATH = "/library.json"
        private const val SITEMAP_PATH = "/video-sitemap.xml"
        /**
         * In seconds, matching the timeout unit of Requests.get.
         */
        private const val TIMEOUT_S = 15L
    }
}
