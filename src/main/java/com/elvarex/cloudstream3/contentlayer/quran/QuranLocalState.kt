/*
 * Serializable Quran state for one optional owner: progress keyed by Int, favorites keyed by
 * String, and settings. Dirty sets and a flag mark changed entries by those keys, beside a Long
 * cursor.
 */
package com.elvarex.cloudstream3.contentlayer.quran

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding fills any missing field with an empty or zero value.
 */
@Serializable
data class QuranLocalState(
	val owner: String? = null,
	val progress: Map<Int, QuranProgress> = emptyMap(),
	val favorites: Map<String, QuranFavorite> = emptyMap(),
	val settings: QuranSettings = QuranSettings(),
	val dirtyProgress: Set<Int> = emptySet(),
	val dirtyFavorites: Set<String> = emptySet(),
	val settingsDirty: Boolean = false,
	val cursor: Long = 0L,
)
