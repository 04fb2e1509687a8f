/*
 * Exercises QuranLibrary's functions on QuranLocalState: record, markSent, remove, perReciter,
 * progressOf and lastSession. Each returns a new state or the same instance, and the tests chain
 * the results. The at helper builds progress rows that differ only in recording, reciter, surah
 * and updatedAt.
 */
package com.elvarex.cloudstream3.contentlayer.quran

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Listening progress: last writer wins, dirty until sent, Continue Listening derived from it. */
class QuranLibraryTest {
    private fun at(recording: Int, reciter: Int, surah: Int, updatedAt: Long) =
        QuranProgress(recording, reciter, surah, 1_000L, 60_000L, "complete", updatedAt)

    @Test
    fun aStaleWriteIsIgnoredAndASentOneStaysDirtyWhenSuperseded() {
        val state = QuranLibrary.record(QuranLocalState(), at(1, 31, 18, 200))
        // An older updatedAt (100 against the stored 200) is ignored, and the very same state
        // instance is returned.
        assertSame(state, QuranLibrary.record(state, at(1, 31, 36, 100)))
        assertEquals(setOf(1), state.dirtyProgress)

        val newer = QuranLibrary.record(state, at(1, 31, 36, 300))
        // The push carried the write of 200; the one of 300 arrived in flight and still has to go.
        assertEquals(setOf(1), QuranLibrary.markSent(newer, mapOf(1 to 200L), emptyMap(), null).dirtyProgress)
        // A push carrying timestamp 300 matches the stored write, so recording 1 is no longer
        // dirty.
        assertEquals(emptySet<Int>(), QuranLibrary.markSent(newer, mapOf(1 to 300L), emptyMap(), null).dirtyProgress)
    }

    @Test
    fun continueListeningKeepsTheNewestRowPerReciterAndHidesRemovedOnes() {
        var state = QuranLocalState()
        listOf(at(1, 31, 18, 100), at(2, 31, 36, 300), at(3, 54, 67, 200)).forEach { state = QuranLibrary.record(state, it) }
        // Reciter 31 has recordings 1 (100) and 2 (300), and only 2 is kept. Reciter 54's
        // recording 3 (200) follows, so the rows run newest first.
        assertEquals(listOf(2, 3), QuranLibrary.perReciter(state).map { it.recordingId })

        state = QuranLibrary.remove(state, 2, now = 250)
        assertNull(QuranLibrary.progressOf(state, 2))
        // The removal is stamped 301, one past the row's own 300 and not the given now of 250, so
        // under last-writer-wins it outranks the stored write.
        assertEquals(301L, state.progress[2]?.updatedAt)
        assertEquals(3, QuranLibrary.lastSession(state)?.recordingId)
        assertTrue(2 in state.dirtyProgress)
    }
}
