/*
 * Serializable record of a recording's playback position and duration in milliseconds, with mode,
 * update time and a deletion flag.
 */
package com.elvarex.cloudstream3.contentlayer.quran

import kotlinx.serialization.Serializable

@Serializable
data class QuranProgress(
    val recordingId: Int,
    val reciterId: Int,
    val surah: Int,
    val positionMs: Long,
    val durationMs: Long,
    val mode: String,
    val updatedAt: Long,
    val deleted: Boolean = false
)
