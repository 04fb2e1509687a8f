package com.elvarex.cloudstream3.ui.wolf.quran

import com.elvarex.cloudstream3.contentlayer.quran.QuranFavorite

/**
 * One row of a Quran list.
 */
sealed class QuranRow {

    /** Identifier of the row. */
    abstract val id: String

    /** A section header. */
    data class Header(override val id: String, val text: String) : QuranRow()

    /**
     * @param badge   short leading label, such as an ayah or surah number.
     * @param title   the main line.
     * @param subtitle the secondary line.
     * @param progress listened fraction, when known.
     * @param action  what activating the row does; null for rows without one.
     * @param favoriteTarget favorite the row's menu can toggle.
     * @param removeRecording recording the row's menu can delete.
     */
    data class Entry(
        override val id: String,
        val badge: String,
        val title: String,
        val subtitle: String,
        val meta: String? = null,
        val progress: Int? = null,
        val favorite: Boolean = false,
        val compact: Boolean = false,
        val gone: Boolean = false,
        val action: QuranAction? = null,
        val favoriteTarget: QuranFavorite? = null,
        val removeRecording: Int? = null,
    ) : QuranRow() {
        /** Whether the row's menu has anything to offer. */
        val hasMenu: Boolean get() = favoriteTarget != null || removeRecording != null
    }
}
