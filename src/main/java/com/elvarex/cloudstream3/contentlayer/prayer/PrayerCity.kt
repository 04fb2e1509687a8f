package com.elvarex.cloudstream3.contentlayer.prayer

/** A fixed location with a fixed UTC offset (no DST). */
data class PrayerCity(
    val id: String,
    val arabicName: String,
    val englishName: String,
    val latitude: Double,
    val longitude: Double,
    val utcOffsetMinutes: Int,
)
