/*
 * Describes one scheduled episode and works out its local air date, whether it has expired, when
 * it expires and its sort position, using the exact airsAtMs timestamp when present and otherwise
 * the parsed airDate.
 */
package com.elvarex.cloudstream3.contentlayer.schedule

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.serialization.Serializable

@Serializable
data class UpcomingEpisode(
    val source: ScheduleSource,
    val showId: Int,
    val season: Int? = null,
    val episode: Int? = null,
    val airsAtMs: Long? = null,
    val airDate: String? = null, // ISO-8601 date, used when airsAtMs is missing
) {
    fun localDate(zone: ZoneId): LocalDate? {
        return when {
            airsAtMs != null -> Instant.ofEpochMilli(airsAtMs).atZone(zone).toLocalDate()
            airDate != null -> {
                // An unparseable airDate gives null instead of throwing.
                runCatching {
                    LocalDate.parse(airDate)
                }.getOrNull()
            }

            else -> null
        }
    }

    fun expired(nowMs: Long, zone: ZoneId): Boolean {
        if (airsAtMs != null) return nowMs >= airsAtMs
        // An episode with no usable date counts as expired.
        val ld = localDate(zone) ?: return true
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        // A date-only episode stays current through its whole air day.
        return today.isAfter(ld)
    }

    fun expiresAtMs(zone: ZoneId): Long? {
        if (airsAtMs != null) return airsAtMs
        val ld = localDate(zone) ?: return null
        // Expiry falls at the start of the following day, which is when expired() first returns
        // true.
        val nextDay = ld.plusDays(1)
        return nextDay.atStartOfDay(zone).toInstant().toEpochMilli()
    }

    fun sortKey(zone: ZoneId): Long {
        if (airsAtMs != null) return airsAtMs
        // Undated episodes sort after all dated ones.
        val ld = localDate(zone) ?: return Long.MAX_VALUE
        return ld.atStartOfDay(zone).toInstant().toEpochMilli()
    }
}
