package com.elvarex.cloudstream3.contentlayer.prayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

/** Times computed locally for a city and date, against the city's published timetable. */
class PrayerTimesTest {
    private fun hm(minutes: Int) = "%02d:%02d".format(minutes / 60, minutes % 60)

    @Test
    fun dohaOnTheSummerSolsticeGivesItsTimetableInDayOrder() {
        val day = PrayerTimes.forLocalDay(PrayerCities.byId("doha"), LocalDate.of(2024, 6, 21).toEpochDay())
        val times = listOf(day.minutesOf(Prayer.Fajr), day.sunrise) + Prayer.entries.drop(1).map { day.minutesOf(it) }
        // Doha's times for the day, as its timetables give them to within a few minutes: Fajr 03:14, sunrise 04:43, Dhuhr 11:35, Asr 14:57, Maghrib 18:28, Isha 19:58.
        val expected = listOf(194, 283, 695, 897, 1108, 1198)
        times.zip(expected).forEach { (got, want) ->
            assertTrue("${times.map(::hm)}", kotlin.math.abs(got - want) <= 4)
        }
        assertEquals(times.sorted(), times)
    }

    @Test
    fun cairoInWinterGivesItsStandardTimeDhuhr() {
        val day = PrayerTimes.forLocalDay(PrayerCities.byId("cairo"), LocalDate.of(2024, 1, 15).toEpochDay())
        // Cairo's timetable for the day gives Dhuhr at 12:05 (UTC+2).
        assertTrue(hm(day.minutesOf(Prayer.Dhuhr)), kotlin.math.abs(day.minutesOf(Prayer.Dhuhr) - 725) <= 4)
    }

    @Test
    fun aPrayerIsNowThenRecentThenTheNextOneIsCountedDownAcrossMidnight() {
        val doha = PrayerCities.DOHA
        val day = PrayerTimes.forLocalDay(doha, LocalDate.of(2024, 6, 21).toEpochDay())
        val maghrib = day.instantOf(Prayer.Maghrib)
        val minute = 60_000L
        assertEquals(PrayerStatus(doha, Prayer.Maghrib, PrayerPhase.Now, 1), PrayerSchedule.statusAt(doha, maghrib + minute))
        assertEquals(PrayerStatus(doha, Prayer.Maghrib, PrayerPhase.Recent, 10), PrayerSchedule.statusAt(doha, maghrib + 10 * minute))
        assertEquals(PrayerStatus(doha, Prayer.Isha, PrayerPhase.Upcoming, 50), PrayerSchedule.statusAt(doha, maghrib + 40 * minute))
        val nextFajr = PrayerTimes.forLocalDay(doha, day.localEpochDay + 1).instantOf(Prayer.Fajr)
        assertEquals(PrayerStatus(doha, Prayer.Fajr, PrayerPhase.Upcoming, 60), PrayerSchedule.statusAt(doha, nextFajr - 60 * minute))
    }
}
