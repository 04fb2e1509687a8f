package com.elvarex.cloudstream3.contentlayer.quran

import kotlinx.serialization.Serializable

/**
 * One recording of a reciter, served from [server]. [surahs] holds the surah
 * numbers available there, kept sorted because [has] searches it by bisection.
 */
@Serializable
data class QuranRecording(
    val id: Int,
    val reciterId: Int,
    val nameAr: String,
    val nameEn: String,
    val rewayaId: Int,
    val moshafType: Int,
    val server: String,
    val surahs: List<Int>
) {
    val isComplete: Boolean get() = surahs.size == QURAN_SURAH_COUNT

    fun has(surah: Int): Boolean = surahs.binarySearch(surah) >= 0

    /**
     * Pads the surah to three digits and appends it directly to server, so surah 7 gives server +
     * "007.mp3".
     */
    fun audioUrl(surah: Int): String =
        server + surah.toString().padStart(3, '0') + ".mp3"
}
