package com.elvarex.cloudstream3.contentlayer.schedule

import kotlinx.serialization.Serializable

/**
 * The match identity of a schedule subject: the source that delivers its dates, the show id at that
 * source, the show's name, what the match is based on and an optional country.
 */
@Serializable
data class ScheduleIdentity(
    val source: ScheduleSource,
    val showId: Int,
    val name: String,
    val via: MatchEvidence,
    val country: String? = null,
) {
    /** Source-qualified id, so equal ids from different sources don't collide. */
    val key: String
        get() = "${source.name.lowercase()}:$showId"
}
