/*
 * Launches MainActivity at 360 by 640 dp and drives its navigation: the top-bar tabs on the wolf
 * screens, the bottom bar and its More sheet, the tablet rail, a rotation, and the key listener
 * hook. launch gives each test a fresh activity, keeps its controller for configuration changes
 * and keeps its NavController in nav. at() then reads the current destination id after each step.
 * go navigates through UIHelper and drains the main looper, so the transaction is done before any
 * assertion. screen() returns the view of the nav host's primary child fragment, which is the
 * destination on show; endScreens runs after every test.
 */
package com.elvarex.cloudstream3.ui.wolf

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.elvarex.cloudstream3.BehindTheGate
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.startScreen
import com.elvarex.cloudstream3.utils.UIHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigationrail.NavigationRailView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** MainActivity's navigation, begun behind the gate by test-side code (BehindTheGate). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class WolfShellNavigationTest {
    @After
    fun end() = endScreens()

    /**
     * Kept so that the rotation test can apply a configuration change to this same activity.
     */
    private lateinit var launched: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var nav: NavController
    /**
     * Looked up on each access rather than stored, so they reflect the activity's current view
     * hierarchy.
     */
    private val bottomBar get() = activity.findViewById<BottomNavigationView>(R.id.wolf_bottom_nav)
    private val rail get() = activity.findViewById<NavigationRailView>(R.id.wolf_nav_rail)

    @Before
    fun launch() {
        BehindTheGate.enter(RuntimeEnvironment.getApplication())
        launched = startScreen(MainActivity::class.java)
        activity = launched.get()
        // Fails at once if the activity finished itself while starting.
        assertFalse("the test begins behind the gate", activity.isFinishing)
        nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
    }

    /**
     * Runs everything queued on the main looper without moving the clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun at() = nav.currentDestination?.id

    private fun go(id: Int) {
        UIHelper.navigate(activity, id)
        idle()
    }

    /**
     * Both !! throw if there is no nav host fragment or no primary child fragment.
     */
    private fun screen(): View = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.primaryNavigationFragment!!.requireView()

    @Test
    fun aboutShowsTheAppNameAndVersion() {
        go(R.id.navigation_wolf_about)
        assertEquals("WolfTV", screen().findViewById<TextView>(R.id.wolf_about_title).text.toString())
        assertTrue(screen().findViewById<TextView>(R.id.wolf_about_version).text.contains("1.5.3"))
    }

    @Test
    fun eachTopBarTabReachesItsDestination() {
        for (dest in WolfDestination.entries) {
            // The Series placeholder's bar switches to every tab; Series itself from the Movies one.
            go(if (dest == WolfDestination.Series) R.id.navigation_wolf_movies else R.id.navigation_wolf_series)
            // itemId is a view inside the current screen, while navId is the destination it should
            // reach.
            screen().findViewById<View>(dest.itemId).performClick()
            idle()
            assertEquals(dest.name, dest.navId, at())
        }
    }

    @Test
    fun eachBottomBarItemReachesItsDestination() {
        // Starts from Quran, so the first item, Anime, is a change of destination.
        go(R.id.navigation_wolf_quran)
        for (id in listOf(R.id.navigation_wolf_anime, R.id.navigation_wolf_series, R.id.navigation_wolf_movies,
            R.id.navigation_animetv_home_experimental)) {
            // Setting selectedItemId selects the item as a tap would, and the bar navigates.
            bottomBar.selectedItemId = id
            idle()
            assertEquals(id, at())
        }
    }

    @Test
    fun theMoreSheetOpensItsRows() {
        // Maps each More-sheet row view to the destination it should open.
        val rows = mapOf(
            R.id.wolf_more_quran to R.id.navigation_wolf_quran,
            R.id.wolf_more_livetv to R.id.navigation_wolf_livetv,
            R.id.wolf_more_mylist to R.id.navigation_animetv_mylist,
            R.id.wolf_more_downloads to R.id.navigation_animetv_downloads,
            R.id.wolf_more_settings to R.id.navigation_animetv_settings,
        )
        for ((row, dest) in rows) {
            // Selected again on each pass because clicking a row dismisses the sheet, and
            // getLatestDialog then finds the new one.
            bottomBar.selectedItemId = R.id.wolf_mobile_nav_more
            idle()
            val sheet = ShadowDialog.getLatestDialog()
            assertTrue(sheet.isShowing)
            sheet.findViewById<View>(row).performClick()
            idle()
            assertFalse(sheet.isShowing)
            assertEquals(dest, at())
        }
    }

    @Test
    fun phoneBarChecksTheItemOfEachDestination() {
        // Maps each destination to the bar item that should be checked. Live TV, My List and About
        // check More.
        val expected = mapOf(
            R.id.navigation_wolf_anime to R.id.navigation_wolf_anime,
            R.id.navigation_animetv_home_experimental to R.id.navigation_animetv_home_experimental,
            R.id.navigation_wolf_livetv to R.id.wolf_mobile_nav_more,
            R.id.navigation_wolf_movies to R.id.navigation_wolf_movies,
            R.id.navigation_animetv_mylist to R.id.wolf_mobile_nav_more,
            R.id.navigation_wolf_series to R.id.navigation_wolf_series,
            R.id.navigation_wolf_about to R.id.wolf_mobile_nav_more,
            // Search has no item: the last checked one stays.
            R.id.navigation_animetv_search to R.id.wolf_mobile_nav_more,
        )
        // mapOf keeps insertion order. Search's expectation depends on About, the entry before it,
        // having checked More.
        for ((dest, item) in expected) {
            go(dest)
            assertTrue("$dest", bottomBar.menu.findItem(item).isChecked)
            assertEquals(View.VISIBLE, bottomBar.visibility)
            assertEquals(View.GONE, rail.visibility)
        }
        // Outside the shell (the player) neither bar shows.
        go(R.id.navigation_player)
        assertEquals(View.GONE, bottomBar.visibility)
        assertEquals(View.GONE, rail.visibility)
    }

    @Test
    @Config(qualifiers = "sw600dp-w900dp-h600dp-land")
    fun tabletRailKeepsLiveTvAndMyList() {
        // The class's phone qualifiers are replaced by this method's tablet landscape ones, so the
        // rail shows instead of the bottom bar.
        assertEquals(View.VISIBLE, rail.visibility)
        assertEquals(View.GONE, bottomBar.visibility)
        // Unlike on the phone, Live TV and My List have their own checked rail items here.
        for (dest in listOf(R.id.navigation_wolf_livetv, R.id.navigation_animetv_mylist)) {
            go(dest)
            assertTrue(rail.menu.findItem(dest).isChecked)
        }
        go(R.id.navigation_wolf_quran)
        // For Quran, More is the rail item expected to be checked.
        assertTrue(rail.menu.findItem(R.id.wolf_mobile_nav_more).isChecked)
    }

    @Test
    fun turningThePhoneRebuildsTheScreenAndMovesToTheRail() {
        go(R.id.navigation_wolf_about)
        val before = screen()
        // "+land" adds landscape to the current qualifiers, and configurationChange applies it to
        // the running activity.
        RuntimeEnvironment.setQualifiers("+land")
        launched.configurationChange()
        idle()
        // The activity stays; About (rebuildOnResize) gets a new view, and the rail replaces the bottom bar.
        assertFalse(activity.isFinishing)
        // A different view object shows that the About screen was rebuilt.
        assertNotSame(before, screen())
        assertEquals("WolfTV", screen().findViewById<TextView>(R.id.wolf_about_title).text.toString())
        assertEquals(View.VISIBLE, rail.visibility)
        assertEquals(View.GONE, bottomBar.visibility)
        // Back still leaves the rebuilt screen.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // Back from the rebuilt About lands on navigation_animetv_home_experimental.
        assertEquals(R.id.navigation_animetv_home_experimental, at())
    }

    @Test
    fun theScreensKeyListenerSeesKeysFirst() {
        // Records every (event, flag) pair that the listener receives.
        val seen = mutableListOf<Pair<KeyEvent?, Boolean>>()
        // The listener consumes only MEDIA_PLAY, returning true for it and false for every other
        // key.
        CommonActivity.keyEventListener = { seen += it; it.first?.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY }
        try {
            // The listener consumed the key, so dispatchKeyEvent must return true.
            assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
            // Both keys reached the listener, each with false as the pair's second value.
            assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PLAY to false, KeyEvent.KEYCODE_DPAD_DOWN to false),
                seen.map { it.first?.keyCode to it.second })
        } finally {
            // The listener is set on CommonActivity rather than on this activity, so it is cleared
            // here even when an assertion fails.
            CommonActivity.keyEventListener = null
        }
    }
}
