/*
 * Serializable cartoon listing record; only url and title are required, and the rest default to
 * null or false.
 */
package com.elvarex.cloudstream3.contentlayer.cartoons

import kotlinx.serialization.Serializable

@Serializable
data class ListedCartoon(
    val url: String,
    val title: String,
    val poster: String? = null,
    val movie: Boolean = false,
    val decade: Int? = null,
    val episodes: Int? = null,
    val playableEpisodes: Int? = null
)
