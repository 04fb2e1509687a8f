package com.elvarex.cloudstream3.ui.wolf.quran

/**
 * What happens when a row is activated. Rows carry this as data and a
 * central handler acts on it.
 */
sealed interface QuranAction {
    /**
     * Holds only a surah number, unlike OpenReciter and Play, which name a reciter or recording.
     */
    data class PickReciter(val surah: Int) : QuranAction

    data class OpenReciter(
        val reciterId: Int,
        /** Recording to preselect, when known. */
        val recordingId: Int? = null,
    ) : QuranAction

    /** Plays the given recording of a surah, starting at [startMs]. */
    data class Play(val recordingId: Int, val surah: Int, val startMs: Long) : QuranAction

    /**
     * Holds no fields, so one shared instance serves every use.
     */
    data object OpenPlayer : QuranAction

    /** Opens the setting identified by [key]. */
    data class Setting(val key: String) : QuranAction
}
