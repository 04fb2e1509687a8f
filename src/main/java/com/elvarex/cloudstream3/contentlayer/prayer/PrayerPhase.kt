package com.elvarex.cloudstream3.contentlayer.prayer

/** Where a prayer stands relative to the current moment. */
enum class PrayerPhase {
    Upcoming,

    Now,

    Recent,
}
