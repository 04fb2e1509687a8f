/*
 * Holds the reciter, surah and recording matches of one search as three separate lists.
 */
package com.elvarex.cloudstream3.contentlayer.quran

data class QuranSearchResults(
    val reciters: List<QuranReciter>,
    val surahs: List<QuranSurah>,
    val recordings: List<QuranRecording>,
) {
    /**
     * True only when all three lists are empty.
     */
    val isEmpty: Boolean
        get() = reciters.isEmpty() && surahs.isEmpty() && recordings.isEmpty()
}
