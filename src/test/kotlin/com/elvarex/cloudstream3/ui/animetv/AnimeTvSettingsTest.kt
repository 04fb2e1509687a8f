/*
 * Checks the settings screen opened from MainActivity: launch starts the stub server, enters the
 * gate, opens the activity and navigates to settings. click finds a view in the current primary
 * navigation fragment, clicks it and idles the main looper. choose taps a row in the latest
 * AlertDialog's list and can confirm it. The tests check that account rows start their activities,
 * that other rows navigate to their destinations, that a chosen refresh interval and prayer city
 * are stored and shown, and that signing out starts activation.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.elvarex.cloudstream3.BehindTheGate
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.startScreen
import com.elvarex.cloudstream3.ui.wolf.account.WolfAccountActivity
import com.elvarex.cloudstream3.ui.wolf.activation.WolfActivationActivity
import com.elvarex.cloudstream3.ui.wolf.account.WolfDevicesActivity
import com.elvarex.cloudstream3.ui.wolf.account.WolfUpdateCenterActivity
import com.elvarex.cloudstream3.ui.wolf.prayer.WolfPrayerSettings
import com.elvarex.cloudstream3.utils.UIHelper
import com.elvarex.cloudstream3.wolf.account.WolfAccount
import com.elvarex.cloudstream3.wolf.platform.WolfActivation
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/** Settings, reached from the shell behind the gate: each row opens what it names and a choice is kept. */
@RunWith(RobolectricTestRunner::class)
class AnimeTvSettingsTest {
    @After
    fun end() = endScreens()

    private lateinit var activity: MainActivity
    private lateinit var nav: NavController

    @Before
    fun launch() {
        StubServer.start()
        BehindTheGate.enter(RuntimeEnvironment.getApplication())
        activity = startScreen(MainActivity::class.java).get()
        nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        UIHelper.navigate(activity, R.id.navigation_animetv_settings)
        idle()
    }

    /**
     * Runs the main looper's due tasks, so a click's effects are in place before the next
     * assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(id: Int) {
        // The view is looked up in the primary navigation fragment, so the row found belongs to
        // the screen on top.
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
            .primaryNavigationFragment!!.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Reads through activity.findViewById, which searches the whole window for the first view with
     * that id.
     */
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun choose(index: Int, confirm: Boolean) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The index is passed as both position and id, as a tap on that row would report it.
        dialog.listView.performItemClick(dialog.listView, index, index.toLong())
        // With confirm false the positive button is left untouched.
        if (confirm) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun accountRowsStartTheirScreens() {
        for ((row, screen) in listOf(
            R.id.wolf_settings_account to WolfAccountActivity::class.java,
            R.id.wolf_settings_devices to WolfDevicesActivity::class.java,
            R.id.wolf_settings_update to WolfUpdateCenterActivity::class.java,
        )) {
            click(row)
            // nextStartedActivity takes the oldest recorded intent off the queue, so each pass
            // reads the one started by that row's click.
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun rowsOpenTheirDestinations() {
        for ((row, dest) in listOf(
            R.id.animetv_settings_providers to R.id.navigation_settings_extensions,
            R.id.animetv_settings_advanced to R.id.navigation_settings,
            R.id.wolf_settings_live_manage to R.id.navigation_wolf_livetv_manage,
            R.id.wolf_settings_about to R.id.navigation_wolf_about,
        )) {
            // Each pass returns to settings first, since the previous click left another
            // destination on top.
            UIHelper.navigate(activity, R.id.navigation_animetv_settings)
            idle()
            click(row)
            assertEquals(dest, nav.currentDestination?.id)
        }
    }

    @Test
    fun chosenIntervalAndCityAreKept() {
        click(R.id.animetv_settings_refresh_interval)
        // The row index is the enum's ordinal, so the dialog rows must follow RefreshInterval's
        // declaration order.
        choose(AnimeTvContentCache.RefreshInterval.MANUAL.ordinal, confirm = true)
        assertEquals(AnimeTvContentCache.RefreshInterval.MANUAL, AnimeTvContentCache.getInterval(activity))
        assertEquals(activity.getString(R.string.animetv_refresh_manual), text(R.id.animetv_settings_refresh_interval_value))

        // Signed out first, so WolfSync sends the city nowhere: the licence stand-in refuses every
        // session, and the gate check its refusal asks for would sign a later test out.
        WolfPlatformStore.clearAccount(activity)
        val before = WolfPrayerSettings.getCityId(activity)
        click(R.id.wolf_settings_prayer_city)
        // Picks a row other than the checked one: row 1 when row 0 is checked, otherwise row 0, so
        // the stored city changes.
        choose(if (ShadowDialog.getLatestDialog().let { (it as AlertDialog).listView.checkedItemPosition } == 0) 1 else 0, confirm = true)
        val after = WolfPrayerSettings.city(activity)
        // Compared by id: the city read before the dialog against the city stored after it.
        assertFalse(before == after.id)
        assertEquals(after.englishName, text(R.id.wolf_settings_prayer_city_value))
    }

    @Test
    fun signOutLeavesForActivation() {
        // Precondition: entering the gate left an account signed in.
        assertTrue(WolfAccount.isSignedIn(activity))
        // The logout row opens a confirmation dialog instead of signing out directly.
        click(R.id.wolf_settings_logout)
        // The flush's refusal asks for a gate check; this screen's gate is held so that check is
        // taken below instead of going online while later tests run.
        BehindTheGate.pauseEarlierScreens()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The flush and the sign-out call reach the refusing stand-in off the main thread.
        val until = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 seconds, idling the looper each time so main-thread
        // callbacks from the background work run.
        while (WolfAccount.isSignedIn(activity) && System.currentTimeMillis() < until) { Thread.sleep(50); idle() }
        idle()
        assertFalse(WolfAccount.isSignedIn(activity))
        assertEquals(WolfActivationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // tryReceive takes one pending gate-check request without suspending, so it is not left
        // for a later test.
        WolfActivation.checkRequests.tryReceive()
    }
}
