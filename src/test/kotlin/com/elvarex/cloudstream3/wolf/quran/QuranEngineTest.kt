package com.elvarex.cloudstream3.wolf.quran

import android.app.NotificationManager
import android.os.Looper
import com.elvarex.cloudstream3.contentlayer.quran.QuranLibrary
import com.elvarex.cloudstream3.contentlayer.quran.QuranMode
import com.elvarex.cloudstream3.contentlayer.quran.QuranRecording
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.StubServer

/** The Quran player: the account check, and playing behind it from a session stored by the test. */
@RunWith(RobolectricTestRunner::class)
class QuranEngineTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val shuraim = QuranRecording(3, 31, "", "", 1, 11, "https://server7.mp3quran.net/shur/", listOf(1, 18, 112, 113, 114))

    /** The playback service the test started: it ends with the test, its media session with it. */
    private var service: ServiceController<QuranPlaybackService>? = null

    @After
    fun end() {
        service?.destroy()
    }

    private fun settle(until: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun signedOutAccountCannotPlay() {
        assertEquals(QuranEngine.Problem.ACCOUNT, QuranEngine.play(app, shuraim, 112, 0L, QuranMode.COMPLETE))
        assertNull(QuranEngine.session.value)
    }

    @Test
    fun singleModeStopsAfterTheSurahAndARefusedSyncStopsPlayback() {
        StubServer.start()
        // No profile yet, so nothing is pushed to the refusing platform while it plays.
        WolfPlatformStore.saveAccount(app, "session-made-by-the-test", "{}", null)
        assertNull(QuranEngine.play(app, shuraim, 112, 0L, QuranMode.SINGLE))
        assertEquals(QuranPlaybackService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val service = Robolectric.buildService(QuranPlaybackService::class.java).create().also { this.service = it }.get()
        assertSame(QuranEngine.player(), service.sessions.single().player)

        settle { QuranEngine.session.value?.finished == true }
        val session = QuranEngine.session.value!!
        assertEquals(113, session.surah)
        assertFalse(session.playing)
        assertEquals(113, QuranLibrary.progressOf(QuranStore.state(app), 3)?.surah)
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("wolf_quran_playback")
        assertEquals("Quran", channel?.name)

        // With the profile known the progress is pushed; the platform stand-in refuses the session,
        // so the progress stays unsent and playback stops.
        WolfPlatformStore.saveAccount(app, "session-made-by-the-test", "{\"email\":\"listener@example.com\"}", null)
        runBlocking { QuranSync.syncNow(app) }
        settle { QuranEngine.session.value == null }
        assertNull(QuranEngine.session.value)
        assertTrue(3 in QuranStore.state(app).dirtyProgress)
    }
}
