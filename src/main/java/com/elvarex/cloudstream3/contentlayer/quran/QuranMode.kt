/*
 * Four modes, each paired with a fixed string key.
 */
package com.elvarex.cloudstream3.contentlayer.quran

enum class QuranMode(val key: String) {
	SINGLE("single"),
	REPEAT("repeat"),
	COMPLETE("complete"),
	CONTINUOUS("continuous");

	companion object {
		/**
		 * Returns null, not an error, for a null or unknown key.
		 */
		fun of(key: String?) = entries.find { it.key == key }
	}
}
