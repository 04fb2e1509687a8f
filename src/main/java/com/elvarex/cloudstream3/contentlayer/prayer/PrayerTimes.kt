package com.elvarex.cloudstream3.contentlayer.prayer

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.tan

const val MILLIS_PER_DAY = 86_400_000L
const val MINUTES_PER_DAY = 1440L

// Integer division rounding toward negative infinity, so instants before the
// epoch land on the correct day.
fun floorDiv(a: Long, b: Long): Long {
    val quotient = a / b
    // A negative remainder means the quotient was truncated toward zero. For example, -1 ms
    // divided by a day gives quotient 0 and remainder -1, and the result is day -1.
    return if (a % b != 0L && (a xor b) < 0L) quotient - 1L else quotient
}

/**
 * Local prayer times for a [PrayerCity] and date, from the standard
 * sun-position model.
 *
 * The math is kept in UTC and local clock time is produced at the very end
 * from the city's UTC offset.
 *
 * Sunrise uses a 0.833° zenith (refraction plus the solar diameter) and all
 * other angles are measured from the horizon: Fajr 18°, Maghrib sunset, Isha
 * 90 minutes after Maghrib. Asr uses the standard shadow-length factor of 1.
 */
object PrayerTimes {
    // Solar depression angles, degrees below the horizon.
    private const val FAJR_ANGLE = 18.0
    private const val RISE_SET_ANGLE = 0.833

    // Isha is a fixed interval after Maghrib.
    private const val ISHA_AFTER_MAGHRIB_MINUTES = 90.0

    // Julian day of 1970-01-01T00:00Z, from which epoch milliseconds convert.
    private const val JULIAN_DAY_AT_EPOCH = 2_440_587.5
    private const val J2000 = 2_451_545.0 // 2000-01-01T12:00Z

    fun forInstant(city: PrayerCity, epochMillis: Long): PrayerDay =
        forLocalDay(city, localEpochDay(city, epochMillis))

    fun forLocalDay(city: PrayerCity, localEpochDay: Long): PrayerDay {
        // Shifts the Julian date by the longitude's fraction of a day. For example, 90° east moves
        // it back by 0.25 days.
        val date = localEpochDay + JULIAN_DAY_AT_EPOCH - city.longitude / 360.0
        val offset = city.utcOffsetMinutes / 60.0
        // Converts local solar hours to clock hours. For example, an offset of +120 minutes at
        // longitude 30° gives tz = 2 - 2 = 0.
        val tz = offset - city.longitude / 15.0

        // The sun's position depends on the time at which it is evaluated and
        // that time depends on the position, so start from rough estimates and
        // refine over three passes.
        var sunrise = 6.0
        var fajr = 5.0
        var dhuhr = 12.0
        var asr = 15.0
        var maghribUtc = 18.0
        // Each pass feeds the previous estimate back in as a day fraction (hours / 24).
        repeat(3) {
            dhuhr = midDay(date, 0.5)
            fajr = sunAngleTime(date, city.latitude, FAJR_ANGLE, fajr / 24.0, above = true)
            sunrise = sunAngleTime(date, city.latitude, RISE_SET_ANGLE, sunrise / 24.0, above = true)
            asr = asrTime(date, city.latitude, asr / 24.0)
            maghribUtc = sunAngleTime(date, city.latitude, RISE_SET_ANGLE, maghribUtc / 24.0, above = false)
        }

        val maghrib = maghribUtc + tz
        return PrayerDay(
            city = city,
            localEpochDay = localEpochDay,
            sunrise = (sunrise + tz).toMinutes(),
            times = mapOf(
                Prayer.Fajr to (fajr + tz).toMinutes(),
                Prayer.Dhuhr to (dhuhr + tz).toMinutes(),
                Prayer.Asr to (asr + tz).toMinutes(),
                Prayer.Maghrib to maghrib.toMinutes(),
                Prayer.Isha to (maghrib + ISHA_AFTER_MAGHRIB_MINUTES / 60.0).toMinutes(),
            ),
        )
    }

    /** The city's calendar date at [epochMillis] — "today" in the city, not the device. */
    fun localEpochDay(city: PrayerCity, epochMillis: Long): Long =
        floorDiv(epochMillis + city.utcOffsetMinutes * 60_000L, MILLIS_PER_DAY)

    /**
     * Converts hours to whole minutes from local midnight. The result is not wrapped, so it may be
     * negative or 1440 or more.
     */
    private fun Double.toMinutes(): Int = round(this * 60.0).toInt()

    private fun midDay(date: Double, tz: Double): Double =
        fixHour(12.0 - equationOfTime(date + tz))

    private fun sunAngleTime(
        date: Double,
        latitude: Double,
        angle: Double,
        tz: Double,
        above: Boolean,
    ): Double {
        val decl = declination(date + tz)
        val noon = midDay(date, tz)
        val cosHour = (-sinDeg(angle) - sinDeg(decl) * sinDeg(latitude)) /
            (cosDeg(decl) * cosDeg(latitude))

        // acosDeg clamps its input, so where the sun never reaches the angle, the half-arc becomes
        // 0 or 12 hours instead of NaN.
        val diff = acosDeg(cosHour) / 15.0
        // When above is true the time falls before noon (Fajr, sunrise); otherwise it falls after
        // noon.
        return if (above) noon - diff else noon + diff
    }

    private fun asrTime(date: Double, latitude: Double, tz: Double): Double {
        val decl = declination(date + tz)
        // Negative because sunAngleTime takes degrees below the horizon, while Asr's sun sits
        // above it.
        val angle = -atanDeg(1.0 / (ASR_SHADOW_FACTOR + tanDeg(abs(latitude - decl))))
        return sunAngleTime(date, latitude, angle, tz, above = false)
    }

    private fun declination(date: Double): Double {
        val d = date - J2000
        return asinDeg(sinDeg(obliquity(d)) * sinDeg(apparentLongitude(d)))
    }

    private fun equationOfTime(date: Double): Double {
        val d = date - J2000
        val eqt = fixAngle(280.459 + 0.98564736 * d) / 15.0 -
            fixHour(
                atan2Deg(cosDeg(obliquity(d)) * sinDeg(apparentLongitude(d)), cosDeg(apparentLongitude(d))) / 15.0,
            )
        return eqt
    }

    private fun apparentLongitude(d: Double): Double {
        val g = fixAngle(357.529 + 0.98560028 * d)
        val q = fixAngle(280.459 + 0.98564736 * d)
        return fixAngle(q + 1.915 * sinDeg(g) + 0.020 * sinDeg(2 * g))
    }

    private fun obliquity(d: Double): Double = 23.439 - 0.00000036 * d

    private fun sinDeg(d: Double) = sin(d * DEGREES)

    private fun cosDeg(d: Double) = cos(d * DEGREES)

    private fun tanDeg(d: Double) = tan(d * DEGREES)

    private fun asinDeg(x: Double) = asin(x) / DEGREES

    private fun acosDeg(x: Double) = acos(x.coerceIn(-1.0, 1.0)) / DEGREES

    private fun atanDeg(x: Double) = atan(x) / DEGREES

    private fun atan2Deg(y: Double, x: Double) = atan2(y, x) / DEGREES

    /**
     * Maps any angle, including negatives, into [0, 360). For example, -10 becomes 350.
     */
    private fun fixAngle(a: Double): Double = a - 360.0 * floor(a / 360.0)

    private fun fixHour(a: Double): Double = a - 24.0 * floor(a / 24.0)

    private const val DEGREES = PI / 180.0

    // Asr shadow ratio. 1 = Shafi, Maliki, Hanbali; 2 = Hanafi.
    private const val ASR_SHADOW_FACTOR = 1.0
}
