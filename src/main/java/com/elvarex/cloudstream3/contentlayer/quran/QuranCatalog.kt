/*
 * Holds fetched reciters and surahs, with lazily built id maps that serve the recording and
 * reciter lookups and the counts.
 */
package com.elvarex.cloudstream3.contentlayer.quran

import kotlinx.serialization.Serializable

@Serializable
data class QuranCatalog(
    val reciters: List<QuranReciter>,
    val surahs: List<QuranSurah>,
    val fetchedAt: Long,
) {
    private val recordingIndex: Map<Int, QuranRecording> by lazy {
        // Built on first use; if two recordings share an id, the later one wins.
        reciters.flatMap { it.recordings }.associateBy { it.id }
    }

    private val reciterIndex: Map<Int, QuranReciter> by lazy {
        reciters.associateBy { it.id }
    }

    fun recording(id: Int): QuranRecording? = recordingIndex[id]

    fun reciter(id: Int): QuranReciter? = reciterIndex[id]

    // Surahs are looked up by position, then checked against their own number.
    fun surah(number: Int): QuranSurah? = surahs.getOrNull(number - 1)?.takeIf { it.number == number }

    val recordingCount: Int
        get() = recordingIndex.size

    /**
     * Counts over the index, so recordings with a duplicate id are counted once.
     */
    val completeRecordingCount: Int
        get() = recordingIndex.values.count { it.isComplete }
}
