package com.elvarex.cloudstream3.contentlayer.prayer

/** The five daily prayers, in day order. Sunrise is not a prayer. */
enum class Prayer { Fajr, Dhuhr, Asr, Maghrib, Isha }
