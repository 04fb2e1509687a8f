package com.elvarex.cloudstream3.contentlayer.schedule

/**
 * One AniList entry's stated facts.
 */
data class AniListMedia(
    val id: Int,
    val format: String?,
    val status: String?,
    val startYear: Int?,
    val titles: List<String>,
    val next: UpcomingEpisode?,
)
