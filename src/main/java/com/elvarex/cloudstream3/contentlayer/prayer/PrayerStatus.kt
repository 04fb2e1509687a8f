package com.elvarex.cloudstream3.contentlayer.prayer

/**
 * @param minutes For [PrayerPhase.Now] / [PrayerPhase.Recent] this is how long
 *   ago the prayer started; for [PrayerPhase.Upcoming] it is how long until it
 *   starts.
 */
data class PrayerStatus(
    val city: PrayerCity,
    val prayer: Prayer,
    val phase: PrayerPhase,
    val minutes: Int,
)
