package com.elvarex.cloudstream3.wolf.account

import android.content.Context
import android.os.Looper
import com.elvarex.cloudstream3.BehindTheGate
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.ui.wolf.prayer.WolfPrayerSettings
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.elvarex.cloudstream3.wolf.platform.WolfActivation
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformStore
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Account sync's queue against the refusing licence stand-in, and the pull's merge rule. */
@RunWith(RobolectricTestRunner::class)
class WolfSyncTest {
    /**
     * These are getters so that each access reads the current test's Application and its
     * preferences.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = WolfPlatformStore.prefs(app)

    @Before
    fun startStandIn() {
        StubServer.start()
        BehindTheGate.pauseEarlierScreens()
        // A sync still running from an earlier test finishes before this one starts.
        runBlocking { WolfSync.syncNow(app) }
        // tryReceive removes at most one pending check request, the one a finishing sync may have
        // raised.
        WolfActivation.checkRequests.tryReceive()
    }

    /** Watching episode 2 of a series, as the player reports it. */
    private fun watched(position: Long) = WolfSync.noteProgress(
        7, 70, 1, 2, position, 1_000_000, "Show", "Source", "https://site.example/show", null, TvType.TvSeries,
    )

    /**
     * Polls up to 200 times with 25 ms sleeps, about five seconds, idling the main looper each
     * time so that posted work runs. It returns true on the first request received.
     */
    private fun gateCheckAsked(): Boolean {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (WolfActivation.checkRequests.tryReceive().isSuccess) return true
            Thread.sleep(25)
        }
        return false
    }

    @Test
    fun withNoAccountNothingIsQueuedOrSent() {
        // BehindTheGate.enter is never called here, so these changes find no account.
        WolfPrayerSettings.setCityId(app, "cairo")
        WolfSync.noteFavoriteChanged()
        watched(950_000)
        assertFalse(gateCheckAsked())
        assertNull(prefs.getString("sync_queue", null))
        assertFalse(prefs.getBoolean("sync_settings_dirty", false))
    }

    @Test
    fun aRefusedPushKeepsTheNewestEntryQueuedAndAsksForTheGateCheck() {
        // With enter called, the notes below are kept in the queue.
        BehindTheGate.enter(app)
        watched(100_000)
        // The same episode again: the newer note replaces the queued one; completing it pushes at once.
        watched(950_000)
        // A prayer-city change is what sets sync_settings_dirty, which is checked below.
        WolfPrayerSettings.setCityId(app, "cairo")
        assertTrue(gateCheckAsked())
        runBlocking { WolfSync.syncNow(app) }
        val queue = JSONObject(prefs.getString("sync_queue", null)!!)
        // The queue is a JSON object with one key per entry, and the two notes for episode 70 left
        // a single key.
        assertEquals(1, queue.length())
        val entry = queue.getJSONObject(queue.keys().next())
        assertEquals(950_000L, entry.getLong("positionMs"))
        assertTrue(entry.getBoolean("completed"))
        assertTrue(prefs.getBoolean("sync_settings_dirty", false))
        // The import flag stays unset after the refused sync.
        assertFalse(WolfPlatformStore.syncImported(app))
    }

    @Test
    fun aPulledPositionLandsOnlyWhenNewerThanTheLocalOne() {
        // The local position is 100000 of 1000000, written at time 2000.
        DataStoreHelper.setViewPosAt(70, 100_000, 1_000_000, 2_000)
        // WolfSync is an object, so the method is invoked with WolfSync itself as the receiver.
        val apply = WolfSync::class.java.getDeclaredMethod("applyProgress", Context::class.java, JSONArray::class.java)
            .apply { isAccessible = true }
        // The pulled row maps through its payload to local parent 7 and episode 70, with position
        // 500000; only updatedAt varies between calls.
        fun pulled(updatedAt: Long) = JSONArray().put(JSONObject("""{"contentId":"wolf:show","episodeKey":"s1e2",
            "season":1,"episode":2,"positionMs":500000,"durationMs":1000000,"completed":false,"updatedAt":$updatedAt,
            "payload":{"localParentId":7,"localEpisodeId":70,"type":"TvSeries"}}"""))

        // 1500 is older than the local 2000, so applyProgress returns false and the position stays
        // at 100000.
        assertEquals(false, apply.invoke(WolfSync, app, pulled(1_500)))
        assertEquals(100_000L, DataStoreHelper.getViewPos(70)?.position)
        // At 3000, the row wins: the position, the write time and the parent's last watched
        // episode all come from it.
        assertEquals(true, apply.invoke(WolfSync, app, pulled(3_000)))
        assertEquals(500_000L, DataStoreHelper.getViewPos(70)?.position)
        assertEquals(3_000L, DataStoreHelper.getViewPosUpdatedAt(70))
        assertEquals(70, DataStoreHelper.getLastWatched(7)?.episodeId)
    }
}
