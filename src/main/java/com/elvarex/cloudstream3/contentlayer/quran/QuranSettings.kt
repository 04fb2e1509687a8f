/*
 * Serializable Quran preferences whose defaults fill in any field that stored data lacks.
 */
package com.elvarex.cloudstream3.contentlayer.quran

import kotlinx.serialization.Serializable

@Serializable
data class QuranSettings(
    val mode: String = QuranMode.COMPLETE.key,
    val background: String = "mosque",
    val updatedAt: Long = 0,
)
