/*
 * Drives the account and linked-devices screens in Robolectric against the stub server, which
 * refuses the stored session. Before each test the stub is started, earlier screens are paused
 * through BehindTheGate, and one leftover gate-check request is drained, so later checks on
 * WolfActivation.checkRequests see only what that test's screen sent. settle pumps the main looper
 * while the network answer arrives on another thread. The tests cover the handover to activation
 * with no session, and the cached profile plus refusal text once a stored session is turned down.
 */
package com.elvarex.cloudstream3.ui.wolf.account

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.elvarex.cloudstream3.BehindTheGate
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.startScreen
import com.elvarex.cloudstream3.ui.wolf.activation.WolfActivationActivity
import com.elvarex.cloudstream3.ui.wolf.activation.WolfGate
import com.elvarex.cloudstream3.wolf.platform.WolfActivation
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The account and linked-devices screens against the licence-platform stand-in, which refuses. */
@RunWith(RobolectricTestRunner::class)
class WolfAccountActivityTest {
    @After
    fun end() = endScreens()

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIn() {
        StubServer.start()
        BehindTheGate.pauseEarlierScreens()
        // tryReceive removes at most one waiting element, so a request queued by an earlier test
        // cannot make this test's tryReceive succeed.
        WolfActivation.checkRequests.tryReceive()
    }

    /**
     * Idles the main looper up to 400 times with a 25 ms sleep between rounds, roughly 10 seconds
     * in all. It returns true as soon as until holds and false on timeout; the sleep gives
     * background network work time to post its result.
     */
    private fun settle(until: () -> Boolean): Boolean {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return true
            Thread.sleep(25)
        }
        return false
    }

    /** A session as if an earlier sign-in had stored it: test-side only, the stand-in never issues one. */
    private fun storeRefusedSession() = WolfPlatformStore.saveAccount(app, "session-the-server-never-issued",
        """{"email":"someone@example.com","status":"ACTIVE","expiresAt":null,"daysRemaining":null,"maxDevices":3}""", null)

    @Test
    fun signedOutTheAccountScreenHandsOverToActivation() {
        val screen = startScreen(WolfAccountActivity::class.java).get()
        assertTrue(screen.isFinishing)
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(WolfActivationActivity::class.java.name, next.component?.className)
        assertEquals("SIGNED_OUT", next.getStringExtra(WolfGate.EXTRA_REASON))
        // Masking with the flag checks that CLEAR_TASK is set, whatever other flags come with it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun aRefusedSessionKeepsTheCachedProfileShowsTheRefusalAndAsksForTheGateCheck() {
        storeRefusedSession()
        val screen = startScreen(WolfAccountActivity::class.java).get()
        val message = screen.findViewById<TextView>(R.id.wolf_account_message)
        // The settle result is ignored here: if the message never appears, the text assertion
        // below fails instead.
        settle { message.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.wolf_account_err_generic), message.text.toString())
        assertEquals("someone@example.com", screen.findViewById<TextView>(R.id.wolf_account_email_value).text.toString())
        assertEquals(app.getString(R.string.wolf_account_status) + ": " + app.getString(R.string.wolf_account_status_active),
            screen.findViewById<TextView>(R.id.wolf_account_status_value).text.toString())
        // The cached profile holds maxDevices 3, yet after the refusal the devices line stays
        // hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.wolf_account_devices_value).visibility)
        // Succeeds only if the refusal queued a gate-check request.
        assertTrue(WolfActivation.checkRequests.tryReceive().isSuccess)
    }

    @Test
    fun theDevicesListStaysEmptyWhenRefusedAndTheGateCheckIsAsked() {
        storeRefusedSession()
        val screen = startScreen(WolfDevicesActivity::class.java).get()
        // The wait itself consumes the request, because each successful tryReceive takes it off
        // the channel.
        assertTrue(settle { WolfActivation.checkRequests.tryReceive().isSuccess })
        // One more idle runs any UI updates posted after the request, before the list is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, screen.findViewById<android.widget.LinearLayout>(R.id.wolf_devices_list).childCount)
        assertEquals("", screen.findViewById<TextView>(R.id.wolf_devices_usage).text.toString())
    }
}
