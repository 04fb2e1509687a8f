/*
 * Serializable Quran reciter record with Arabic and English names and its recordings.
 */
package com.elvarex.cloudstream3.contentlayer.quran

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without featuredRank and leaves it null.
 */
@Serializable
data class QuranReciter(
    val id: Int,
    val nameAr: String,
    val nameEn: String,
    val recordings: List<QuranRecording>,
    val featuredRank: Int? = null,
)
