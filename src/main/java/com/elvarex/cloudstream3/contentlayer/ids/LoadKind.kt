package com.elvarex.cloudstream3.contentlayer.ids

/**
 * Kind of a loaded title as far as ID derivation is concerned.
 */
enum class LoadKind {
    Anime,
    TvSeries,
    Movie,
}
