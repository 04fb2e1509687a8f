package com.elvarex.cloudstream3.ui.wolf.quran

import androidx.annotation.StringRes
import com.elvarex.cloudstream3.R

/** Sections of the Quran screen; [Companion.of] falls back to [Continue] for unknown keys. */
enum class QuranSection(val key: String, @StringRes val label: Int) {
    Continue("continue", R.string.wolf_quran_continue),
    Reciters("reciters", R.string.wolf_quran_reciters),
    Favorites("favorites", R.string.wolf_quran_favorites),
    Search("search", R.string.wolf_quran_search),
    Settings("settings", R.string.wolf_quran_settings);

    companion object {
        /**
         * This matches on key, not on the enum name. Null or an unknown key gives Continue, so
         * changing a key string sends its old value to Continue.
         */
        fun of(key: String?): QuranSection =
                entries.firstOrNull { it.key == key } ?: Continue
    }
}
