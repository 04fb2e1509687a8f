/*
 * Serializable favorite record: a reciter plus an optional recording or surah, timestamps and a
 * deleted flag.
 */
package com.elvarex.cloudstream3.contentlayer.quran

import kotlinx.serialization.Serializable

/**
 * When decoding, recordingId, surah and deleted may be missing and take their defaults.
 */
@Serializable
data class QuranFavorite(
    val key: String,
    val kind: String,
    val reciterId: Int,
    val recordingId: Int? = null,
    val surah: Int? = null,
    val addedAt: Long,
    val updatedAt: Long,
    val deleted: Boolean = false,
)
