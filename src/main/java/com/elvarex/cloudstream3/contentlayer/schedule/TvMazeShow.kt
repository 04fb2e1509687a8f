/*
 * Holds one TVMaze show, with premiered and ended as whole numbers and type and imdbId defaulting
 * to null.
 */
package com.elvarex.cloudstream3.contentlayer.schedule

data class TvMazeShow(
    val id: Int,
    val name: String,
    val premiered: Int?,
    val ended: Int?,
    val status: String?,
    val language: String?,
    val country: String?,
    val type: String? = null,
    val imdbId: String? = null,
)
