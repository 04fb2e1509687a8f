/*
 * Opens the update centre against the stub server's releases and checks the status it settles on
 * for a phone and for a TV. open polls until the status no longer shows the checking text. Each
 * test then compares the status with the available or up-to-date string, joined by a newline to
 * the latest-version line.
 */
package com.elvarex.cloudstream3.ui.wolf.account

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.startScreen
import com.elvarex.cloudstream3.ui.wolf.activation.WolfUpdateActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The update centre against the licence-platform stand-in's releases (stubs/releases). */
@RunWith(RobolectricTestRunner::class)
class WolfUpdateCenterActivityTest {
    @After
    fun end() = endScreens()

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIn() = StubServer.start()

    /**
     * Polls up to 400 times, 25 ms apart. On timeout it still returns the screen, so a status
     * stuck on checking fails the assertions rather than this helper.
     */
    private fun open(): WolfUpdateCenterActivity {
        val screen = startScreen(WolfUpdateCenterActivity::class.java).get()
        val checking = app.getString(R.string.wolf_update_center_checking)
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (screen.findViewById<android.widget.TextView>(R.id.wolf_update_center_status).text != checking) return screen
            Thread.sleep(25)
        }
        return screen
    }

    @Test
    fun theNewerMobileReleaseIsOfferedAndOpensTheUpdateScreen() {
        val screen = open()
        assertEquals(
            app.getString(R.string.wolf_update_center_available) + "\n" + app.getString(R.string.wolf_update_center_latest, "1.5.4"),
            screen.findViewById<android.widget.TextView>(R.id.wolf_update_center_status).text.toString(),
        )
        val install = screen.findViewById<View>(R.id.wolf_update_center_install)
        assertEquals(View.VISIBLE, install.visibility)
        // The click must start WolfUpdateActivity, read from the shadow's record of the next
        // started activity.
        install.performClick()
        assertEquals(WolfUpdateActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }

    @Test
    fun aTvAsksForItsOwnChannelAndIsUpToDate() {
        // With the leanback feature declared, the latest version shown is 1.5.3 and counts as
        // current, while the phone test sees 1.5.4 offered as newer.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val screen = open()
        assertEquals(
            app.getString(R.string.wolf_update_center_current_ok) + "\n" + app.getString(R.string.wolf_update_center_latest, "1.5.3"),
            screen.findViewById<android.widget.TextView>(R.id.wolf_update_center_status).text.toString(),
        )
        // When up to date, the install button is gone.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.wolf_update_center_install).visibility)
    }
}
