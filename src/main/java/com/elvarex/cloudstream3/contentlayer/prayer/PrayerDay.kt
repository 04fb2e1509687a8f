package com.elvarex.cloudstream3.contentlayer.prayer

/**
 * Prayer and sunrise times for one city and one local day. All times are minutes from local
 * midnight; convert to an instant with [instantOf].
 */
data class PrayerDay(
    val city: PrayerCity,
    val localEpochDay: Long,
    val sunrise: Int,
    val times: Map<Prayer, Int>,
) {
    /**
     * Throws NoSuchElementException if times has no entry for the prayer.
     */
    fun minutesOf(prayer: Prayer): Int = times.getValue(prayer)

    fun instantOf(prayer: Prayer): Long = instantOfMinute(minutesOf(prayer))

    fun instantOfSunrise(): Long = instantOfMinute(sunrise)

    /**
     * Example: day 1, minute 300, offset 180 gives 1440 + 300 − 180 = 1560 minutes, or 93,600,000
     * ms.
     */
    private fun instantOfMinute(minuteOfDay: Int): Long {
        val minutesSinceUtcEpoch =
            localEpochDay * 24L * 60L + minuteOfDay - city.utcOffsetMinutes
        return minutesSinceUtcEpoch * 60_000L
    }
}
