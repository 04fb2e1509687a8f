/*
 * Tests QuranSync.apply, which merges a pulled JSON page into a QuranLocalState. Rows are decided
 * one by one on updatedAt: a newer remote row wins, a tie keeps the local row, and a deleted row
 * removes the entry. Settings follow settingsUpdatedAt, keeping local values that the page gives
 * in an unknown form. The second test checks that a local tombstone beats an older remote row
 * until markSent confirms it.
 */
package com.elvarex.cloudstream3.wolf.quran

import com.elvarex.cloudstream3.contentlayer.quran.QuranFavorite
import com.elvarex.cloudstream3.contentlayer.quran.QuranLibrary
import com.elvarex.cloudstream3.contentlayer.quran.QuranLocalState
import com.elvarex.cloudstream3.contentlayer.quran.QuranProgress
import com.elvarex.cloudstream3.contentlayer.quran.QuranSettings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** A pulled page merged into the local library, last writer wins. */
class QuranSyncMergeTest {
    /**
     * The rows differ only in id and updatedAt, and all sit at surah 18, so a changed surah shows
     * that a remote row won.
     */
    private fun progress(id: Int, updatedAt: Long) = QuranProgress(id, 31, 18, 1_000L, 60_000L, "complete", updatedAt)
    /**
     * All local rows and settings are at time 100, the favourite too, and recording 1 is marked
     * unsent.
     */
    private val local = QuranLocalState(
        progress = mapOf(1 to progress(1, 100), 2 to progress(2, 100), 3 to progress(3, 100)),
        favorites = mapOf("r:31" to QuranFavorite("r:31", "reciter", 31, addedAt = 50, updatedAt = 100)),
        settings = QuranSettings("single", "sky", 100),
        dirtyProgress = setOf(1),
    )

    @Test
    fun newerRemoteRowsWinTiesKeepLocalAndTombstonesDelete() {
        // Recording 1 at 200 beats 100, 2 at 100 ties and stays local, 3 is deleted at 200, 4
        // carries reciterId 0, and the favourite's tombstone at 150 beats 100.
        val merged = QuranSync.apply(local, JSONObject("""{"progress":[
            {"recordingId":1,"reciterId":31,"surah":36,"updatedAt":200},
            {"recordingId":2,"reciterId":31,"surah":36,"updatedAt":100},
            {"recordingId":3,"reciterId":31,"surah":36,"updatedAt":200,"deleted":true},
            {"recordingId":4,"reciterId":0,"surah":36,"updatedAt":200}],
          "favorites":[{"key":"r:31","kind":"reciter","reciterId":31,"addedAt":50,"updatedAt":150,"deleted":true}],
          "settings":{"mode":"repeat","background":"nowhere"},"settingsUpdatedAt":300}"""))
        // The newer remote row replaces the unsent older local write.
        assertEquals(36, merged.progress[1]?.surah)
        // Once the remote row replaced it, recording 1 is no longer unsent.
        assertEquals(emptySet<Int>(), merged.dirtyProgress)
        assertEquals(18, merged.progress[2]?.surah)
        assertNull(merged.progress[3])
        // The row with reciterId 0 adds no entry.
        assertNull(merged.progress[4])
        assertFalse(QuranLibrary.isFavorite(merged, "r:31"))
        // An unknown background keeps the local one.
        assertEquals(QuranSettings("repeat", "sky", 300), merged.settings)
    }

    @Test
    fun aLocalTombstoneOutlivesAnOlderRemoteRowUntilSent() {
        // Although now is 90, the tombstone gets time 101, one past the row's 100, so the remote
        // row at 100 loses to it.
        val removed = QuranLibrary.remove(local, 2, now = 90)
        val merged = QuranSync.apply(removed, JSONObject("""{"progress":[{"recordingId":2,"reciterId":31,"surah":36,"updatedAt":100}]}"""))
        // progressOf hides the tombstone even though the map still holds it.
        assertNull(QuranLibrary.progressOf(merged, 2))
        assertEquals(101L, merged.progress[2]?.updatedAt)
        // Marking recording 2 as sent at 101 drops the tombstone.
        assertNull(QuranLibrary.markSent(merged, mapOf(2 to 101L), emptyMap(), null).progress[2])
    }
}
