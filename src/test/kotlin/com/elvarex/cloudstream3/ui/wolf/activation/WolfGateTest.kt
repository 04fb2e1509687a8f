/*
 * Exercises the activation gate. Launching MainActivity with no session must finish it and start
 * WolfActivationActivity, and launch follows it by starting that screen with the captured intent.
 * send fills the email field, clicks send and returns the message view, and settle pumps the main
 * looper until the stub server's answer shows. The tests cover the email step, local email
 * validation, server refusals, rate limiting after repeated attempts, and locking when the server
 * rejects a stored session.
 */
package com.elvarex.cloudstream3.ui.wolf.activation

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.startScreen
import com.elvarex.cloudstream3.wolf.platform.WolfActivation
import com.elvarex.cloudstream3.wolf.platform.WolfLockReason
import com.elvarex.cloudstream3.wolf.platform.WolfOutcome
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The activation gate against the licence-platform stand-in, which refuses every sign-in. */
@RunWith(RobolectricTestRunner::class)
class WolfGateTest {
    @After
    fun end() = endScreens()

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIn() = StubServer.start()

    /** Launches the app as Android does and follows the gate to the screen that it starts. */
    private fun launch(): WolfActivationActivity {
        val main = startScreen(MainActivity::class.java).get()
        assertTrue("the gate stops the launcher", main.isFinishing)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(WolfActivationActivity::class.java.name, next.component?.className)
        // Starting with the captured intent keeps its extras, such as the lock reason the first
        // test reads.
        return startScreen(WolfActivationActivity::class.java, next).get()
    }

    /**
     * Same polling as the other tests, 400 rounds 25 ms apart, but it returns nothing; callers
     * assert after it.
     */
    private fun settle(until: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(25)
        }
    }

    private fun WolfActivationActivity.send(email: String): TextView {
        findViewById<EditText>(R.id.wolf_login_email).setText(email)
        findViewById<View>(R.id.wolf_login_send).performClick()
        return findViewById(R.id.wolf_activation_message)
    }

    @Test
    fun signedOutLaunchShowsTheEmailStep() {
        val screen = launch()
        assertEquals(WolfLockReason.SIGNED_OUT.name, screen.intent.getStringExtra(WolfGate.EXTRA_REASON))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.wolf_login_email_step).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.wolf_keypad).visibility)
    }

    @Test
    fun malformedEmailIsCaughtWithoutARequest() {
        val message = launch().send("not-an-email")
        // Shown at once, with no request in flight (a request shows "sending" first).
        assertEquals(app.getString(R.string.wolf_account_err_invalid_email), message.text.toString())
    }

    @Test
    fun wellFormedEmailShowsTheServerRefusal() {
        val message = launch().send("nobody@example.com")
        val refusal = app.getString(R.string.wolf_account_err_not_registered)
        // A well-formed address goes to the stub, whose answer maps to the not-registered message.
        settle { message.text.toString() == refusal }
        assertEquals(refusal, message.text.toString())
    }

    @Test
    fun repeatedSignInIsRateLimited() {
        val screen = launch()
        val message = screen.findViewById<TextView>(R.id.wolf_activation_message)
        val refusal = app.getString(R.string.wolf_account_err_suspended)
        // Three attempts each get the suspended refusal from the stub.
        repeat(3) {
            // Clearing the text first makes settle wait for this round's answer instead of
            // matching the previous refusal.
            message.text = ""
            screen.send("suspended@example.com")
            settle { message.text.toString() == refusal }
            assertEquals(refusal, message.text.toString())
        }
        // After three refused attempts, the fourth is expected to show the rate-limit countdown.
        screen.send("suspended@example.com")
        // Formatting with an empty argument and keeping the first 10 characters gives a prefix
        // that does not depend on the remaining time.
        val countdown = app.getString(R.string.wolf_activation_rate_limited, "").take(10)
        settle { message.text.startsWith(countdown) }
        assertTrue(message.text.toString(), message.text.startsWith(countdown))
    }

    @Test
    fun aSessionTheServerRefusesLocksTheApp() {
        // Stores a token the stub never issued, with an empty profile, so there is a session the
        // server will reject.
        WolfPlatformStore.saveAccount(app, "session-the-server-never-issued", "{}", null)
        val main = startScreen(MainActivity::class.java).get()
        val next: Intent = shadowOf(main).nextStartedActivity
        // With a stored session the gate asks the activation screen to check online instead of
        // showing the email step.
        assertTrue(next.getBooleanExtra(WolfGate.EXTRA_CHECK_ONLINE, false))

        // Runs validation synchronously. The stub's refusal must yield Locked with REVOKED, clear
        // the stored token and record REVOKED as the signed-out reason.
        val outcome = runBlocking { WolfActivation.validate(app) }
        assertEquals(WolfOutcome.Locked(WolfLockReason.REVOKED), outcome)
        assertNull(WolfPlatformStore.accountToken(app))
        assertEquals(WolfLockReason.REVOKED.name, WolfPlatformStore.signedOutReason(app))
    }
}
