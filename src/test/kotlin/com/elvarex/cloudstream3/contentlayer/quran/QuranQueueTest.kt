/*
 * Checks QuranQueue over the sorted available surahs 1, 18, 112 and 114. It covers moving next and
 * previous, and how each QuranMode maps to player Behavior flags and to the surah that follows a
 * finished one.
 */
package com.elvarex.cloudstream3.contentlayer.quran

import com.elvarex.cloudstream3.contentlayer.quran.QuranQueue.Behavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QuranQueueTest {
    private val available = listOf(1, 18, 112, 114)

    @Test
    fun nextAndPreviousSkipMissingSurahsAndStopAtTheEnds() {
        // Navigation steps to the neighbour in the list, skipping surahs that are missing, and
        // returns null past either end.
        assertEquals(112, QuranQueue.next(available, 18))
        assertEquals(18, QuranQueue.previous(available, 112))
        assertNull(QuranQueue.next(available, 114))
        assertNull(QuranQueue.previous(available, 1))
    }

    @Test
    fun eachModeSetsThePlayerAndWhatFollowsAFinishedSurah() {
        // mode to (player flags, after surah 18, after the last surah)
        val expected = mapOf(
            QuranMode.SINGLE to Triple(Behavior(pauseAtEnd = true, repeatOne = false, repeatAll = false), 112, 1),
            QuranMode.REPEAT to Triple(Behavior(pauseAtEnd = false, repeatOne = true, repeatAll = false), 18, 114),
            QuranMode.COMPLETE to Triple(Behavior(pauseAtEnd = false, repeatOne = false, repeatAll = false), 112, 1),
            QuranMode.CONTINUOUS to Triple(Behavior(pauseAtEnd = false, repeatOne = false, repeatAll = true), 112, 1),
        )
        // mode.key is the assertion message, so a failure names the mode. REPEAT returns 18 again
        // and stays on 114. Every other mode goes from 18 to 112 and wraps from 114 to 1.
        for ((mode, e) in expected) {
            assertEquals(mode.key, e.first, QuranQueue.behavior(mode))
            assertEquals(mode.key, e.second, QuranQueue.afterFinish(available, 18, mode))
            assertEquals(mode.key, e.third, QuranQueue.afterFinish(available, 114, mode))
        }
    }
}
