/*
 * Collapses TvType into three kinds: Movie stays Movie, five series-like types become TvSeries,
 * and anything else, null included, becomes Anime.
 */
package com.elvarex.cloudstream3.contentlayer

import com.elvarex.cloudstream3.TvType

enum class MediaKind {
    Anime,
    Movie,
    TvSeries;

    companion object {
        fun fromTvType(type: TvType?): MediaKind = when (type) {
            TvType.Movie -> Movie
            TvType.TvSeries, TvType.Cartoon, TvType.AsianDrama, TvType.Documentary, TvType.Live -> TvSeries
            else -> Anime
        }
    }
}
