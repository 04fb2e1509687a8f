package com.elvarex.cloudstream3.contentlayer.prayer

/**
 * Works out which prayer is current, recent or coming next for a city.
 *
 * Prayers roll over at midnight (Isha straddles the boundary), so the schedule
 * for the city's current local date is built from the yesterday, today and
 * tomorrow windows. That keeps "last prayer" and "next prayer" correct when
 * the moment is 12:03 AM and Isha from last night is still inside the grace
 * window.
 */
object PrayerSchedule {
    // A prayer counts as happening now for this long after it starts.
    const val NOW_WINDOW_MINUTES = 2

    // After that it counts as recent, up to this long after it starts.
    const val RECENT_WINDOW_MINUTES = 30

    /**
     * @return the reading for [epochMillis]. When no grace window is open the
     *         next upcoming prayer is returned instead.
     */
    fun statusAt(city: PrayerCity, epochMillis: Long): PrayerStatus {
        val localDay = PrayerTimes.localEpochDay(city, epochMillis)
        // Yesterday, today and tomorrow are all merged so a prayer from the previous evening can
        // still count as recent after midnight, and a next prayer exists after tonight's Isha.
        val schedule =
            (-1L..1L)
                .map { PrayerTimes.forLocalDay(city, localDay + it) }
                .flatMap { day -> Prayer.entries.map { it to day.instantOf(it) } }
                .sortedBy { it.second }

        val previous = schedule.lastOrNull { it.second <= epochMillis }
        if (previous != null) {
            // Truncates, so 119 seconds after the start gives 1 and the prayer is still Now.
            val minutesSince = ((epochMillis - previous.second) / 60_000L).toInt()
            if (minutesSince < NOW_WINDOW_MINUTES) {
                return PrayerStatus(city, previous.first, PrayerPhase.Now, minutesSince)
            }
            if (minutesSince < RECENT_WINDOW_MINUTES) {
                return PrayerStatus(city, previous.first, PrayerPhase.Recent, minutesSince)
            }
        }

        // This throws if no entry lies after the moment. It relies on tomorrow's times being later
        // than any moment within today.
        val next = schedule.first { it.second > epochMillis }
        // Rounds up, so 61 seconds away gives 2 and a prayer never shows 0 minutes until it has
        // started.
        val minutesUntil = (((next.second - epochMillis) + 59_999L) / 60_000L).toInt()
        return PrayerStatus(city, next.first, PrayerPhase.Upcoming, minutesUntil)
    }
}
