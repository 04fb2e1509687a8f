/*
 * Serializable surah entry with its number, Arabic and English names, and makki flag.
 */
package com.elvarex.cloudstream3.contentlayer.quran

import kotlinx.serialization.Serializable

@Serializable
data class QuranSurah(
    val number: Int,
    val nameAr: String,
    val nameEn: String,
    val makki: Boolean,
)
