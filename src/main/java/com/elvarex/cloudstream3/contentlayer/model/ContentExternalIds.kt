/*
 * Holds four optional external identifiers, each defaulting to null when not supplied.
 */
package com.elvarex.cloudstream3.contentlayer.model

data class ContentExternalIds(
    val malId: Int? = null,
    val anilistId: Int? = null,
    val imdbId: String? = null,
    val tmdbId: Int? = null,
)
