package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.regional.ArabCountry

/**
 * Facet counts for the regional catalog: countries, eras, decades and
 * series/movie forms, each with its own result count.
 */
data class RegionalFacets(
    /** Countries with their result counts. */
    val countries: List<Pair<ArabCountry, Int>> = emptyList(),
    val allCountries: Int = 0,
    val classic: Int = 0,
    val modern: Int = 0,
    val allEras: Int = 0,
    val decades: List<Pair<Int, Int>> = emptyList(),
    /** Indexing is still in progress, so the counts may change. */
    val indexing: Boolean = false,
    val total: Int = 0,
    val series: Int = 0,
    val movies: Int = 0,
    val allForms: Int = 0,
)
