/*
 * Groups title variants: only display is required, and the other four default to null.
 */
package com.elvarex.cloudstream3.contentlayer.model

data class NormalizedTitles(
    val english: String? = null,
    val romaji: String? = null,
    val arabic: String? = null,
    val original: String? = null,
    val display: String,
)
