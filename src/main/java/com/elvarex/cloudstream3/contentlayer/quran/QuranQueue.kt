/*
 * Maps each QuranMode to end-of-track flags and steps through a list of available surah numbers.
 * Lookups take the first match in list order, so they expect ascending order; afterFinish reuses
 * next and wraps to the list start.
 */
package com.elvarex.cloudstream3.contentlayer.quran

object QuranQueue {
    data class Behavior(
        val pauseAtEnd: Boolean,
        val repeatOne: Boolean,
        val repeatAll: Boolean
    )

    fun behavior(mode: QuranMode): Behavior =
        when (mode) {
            QuranMode.SINGLE -> Behavior(pauseAtEnd = true, repeatOne = false, repeatAll = false)
            QuranMode.REPEAT -> Behavior(pauseAtEnd = false, repeatOne = true, repeatAll = false)
            QuranMode.COMPLETE -> Behavior(pauseAtEnd = false, repeatOne = false, repeatAll = false)
            QuranMode.CONTINUOUS -> Behavior(pauseAtEnd = false, repeatOne = false, repeatAll = true)
        }

    fun next(available: List<Int>, current: Int): Int? {
        return available.firstOrNull { it > current }
    }

    fun afterFinish(available: List<Int>, surah: Int, mode: QuranMode): Int {
        if (mode == QuranMode.REPEAT) return surah
        // For [1, 2, 114] after 114 nothing is greater, so it wraps to 1; an empty list returns
        // surah.
        return next(available, surah) ?: available.firstOrNull() ?: surah
    }

    fun previous(available: List<Int>, current: Int): Int? {
        return available.asReversed().firstOrNull { it < current }
    }
}
