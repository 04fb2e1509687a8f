package com.elvarex.cloudstream3.contentlayer.details

import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.contentlayer.ids.LoadKind
import com.elvarex.cloudstream3.contentlayer.model.UnifiedEpisode
import com.elvarex.cloudstream3.isMovieType

/**
 * Turns observed episode numbers into media-type evidence for a provider label.
 */
object MediaTypeEvidence {
    /**
     * Converts a movie-type label to a series type when the episodes carry at
     * least two distinct numbers. Otherwise the provider label is kept.
     */
    fun label(
        providerLabel: String?,
        loadKind: LoadKind?,
        episodes: List<UnifiedEpisode>,
    ): String? {
        if (providerLabel == null) return null

        // A label that names no TvType is never treated as a movie type, so it is returned
        // unchanged.
        val providerType = TvType.entries.firstOrNull { it.name == providerLabel }
        val movieType = providerType?.isMovieType() == true

        return when {
            !movieType -> providerLabel
            loadKind == null -> providerLabel
            // Null numbers are dropped and repeats count once, so numbers [1, 1, null] give one
            // distinct value and keep the label.
            episodes.mapNotNull { it.number }.distinct().size < 2 -> providerLabel
            loadKind == LoadKind.Anime -> TvType.Anime.name
            loadKind == LoadKind.TvSeries -> TvType.TvSeries.name
            // An anime movie label loaded as a movie is kept.
            loadKind == LoadKind.Movie -> if (providerType == TvType.AnimeMovie) providerLabel else TvType.TvSeries.name
            else -> TvType.TvSeries.name
        }
    }
}
