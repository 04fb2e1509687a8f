/*
 * Picks a MediaKind for a scraped item and builds its type label. resolve returns the first kind
 * found from the title's hint, then path markers in the URL, then the row hint, then the declared
 * TvType. If none gives one, it falls back on the kinds the provider supports. typeLabel then
 * refines the chosen kind using the declared type and flags on the title.
 */
package com.elvarex.cloudstream3.contentlayer.normalize

import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.utils.StringUtils

/**
 * Precedence: title kind hint → URL path → per-row section kind → declared TvType
 * (never Anime) → supported kinds, with Anime as the last resort.
 */
object KindResolver {

    private val animePath = listOf("/anime/", "/انمي-", "/انمي/", "/أنمي-")
    private val moviePath = listOf("/movie/", "/movies/", "/film/", "/فيلم-", "-فيلم-", "/فيلم/", "/افلام/")
    private val seriesPath = listOf("/series/", "/episode/", "/season/", "/shows/", "/show/",
        "/مسلسل-", "/مسلسل/", "/مسلسلات/")

    fun fromUrl(url: String): MediaKind? {
        // Falls back to the raw URL when decoding fails.
        val u = runCatching { StringUtils.decodeUrl(url) }.getOrDefault(url).substringBefore('#').lowercase()
        // Anime markers are checked first, so a URL containing "/anime/" and "/movie/" yields
        // Anime.
        return when {
            animePath.any { it in u } -> MediaKind.Anime
            moviePath.any { it in u } -> MediaKind.Movie
            seriesPath.any { it in u } -> MediaKind.TvSeries
            else -> null
        }
    }

    fun resolve(
        declared: TvType?,
        title: SiteTitle,
        url: String,
        rowHint: MediaKind?,
        supported: Set<MediaKind>
    ): MediaKind {
        title.kindHint?.let { return it }
        fromUrl(url)?.let { return it }
        rowHint?.let { return it }
        // A declared type that maps to Anime, or to an unsupported kind, is skipped.
        declared?.let { MediaKind.fromTvType(it) }?.let { k ->
            if (k != MediaKind.Anime && k in supported) return k
        }
        // Undeclared and undiscriminated: prefer what the provider supports, Anime last.
        return when {
            MediaKind.TvSeries in supported -> MediaKind.TvSeries
            MediaKind.Movie in supported -> MediaKind.Movie
            else -> MediaKind.Anime
        }
    }

    fun typeLabel(kind: MediaKind, declared: TvType?, title: SiteTitle): String = when (kind) {
        MediaKind.Movie -> "Movie"
        MediaKind.TvSeries -> if (declared == TvType.AsianDrama) "AsianDrama" else "TvSeries"
        MediaKind.Anime -> when {
            // A movie word in the title or a declared AnimeMovie labels the anime as a film.
            title.movieWord || declared == TvType.AnimeMovie -> "AnimeMovie"
            else -> "Anime"
        }
    }
}
