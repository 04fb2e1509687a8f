/*
 * Lists the two serializable schedule sources, each paired with a display label.
 */
package com.elvarex.cloudstream3.contentlayer.schedule

import kotlinx.serialization.Serializable

@Serializable
enum class ScheduleSource(val label: String) {
    TVMAZE("TVmaze"),
    ANILIST("AniList"),
}
