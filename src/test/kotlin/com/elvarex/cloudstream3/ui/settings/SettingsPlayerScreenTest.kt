/*
 * Drives MainActivity under Robolectric to the settings destination and reads its Compose
 * semantics tree to check the player settings list. The helpers find the Compose root inside the
 * view hierarchy, flatten the merged semantics nodes into lists of texts, and call a row's OnClick
 * action directly. The main looper is idled after each step so that recompositions and fragment
 * transactions have run before anything is asserted. launch gives each test a fresh activity, and
 * the teardown restores the phone layout. The tests cover the group headers, the subtitles screen
 * and back, values kept in default shared preferences, the cache size and clearing, and the groups
 * shown for phone and TV layouts.
 */
package com.elvarex.cloudstream3.ui.settings

import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager
import com.elvarex.cloudstream3.BehindTheGate
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.startScreen
import com.elvarex.cloudstream3.ui.subtitles.SubtitlesFragment
import com.elvarex.cloudstream3.utils.UIHelper
import com.elvarex.cloudstream4.compose.EMULATOR
import com.elvarex.cloudstream4.compose.PHONE
import com.elvarex.cloudstream4.compose.TV
import com.elvarex.cloudstream4.compose.isLayout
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The settings destination: the player settings list, its persistence, the cache entry and the layout rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class SettingsPlayerScreenTest {
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // Called before the activity is started, so every test's activity starts after it.
        BehindTheGate.enter(RuntimeEnvironment.getApplication())
        activity = startScreen(MainActivity::class.java).get()
    }

    @After
    fun phone() {
        // Resets the layout that the TV test switches to, so that later tests do not inherit it.
        Globals.layout = Globals.PHONE
        endScreens()
    }

    /**
     * Five rounds of 20 ms each, 100 ms of looper time in all, so that work posted by one round
     * can run in the next.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /**
     * Goes to About first. A second call, as in aSwitchAndAChoiceAreKeptAfterReopening, then
     * leaves settings and comes back rather than navigating to the screen already shown.
     */
    private fun open() {
        UIHelper.navigate(activity, R.id.navigation_wolf_about)
        idle()
        UIHelper.navigate(activity, R.id.navigation_settings)
        idle()
    }

    /**
     * Depth-first search. It returns the view itself if it is a Compose root, otherwise the first
     * child subtree that holds one, and null when there is none; nodes then fails on the !!.
     */
    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    /**
     * With merging enabled, a clickable row's node carries the texts of its children, such as its
     * title and its summary.
     */
    private fun nodes(root: View = activity.window.decorView): List<SemanticsNode> =
        composeRoot(root)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

    /**
     * A node without text gives an empty list rather than null.
     */
    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun allTexts(root: View = activity.window.decorView) = nodes(root).flatMap { texts(it) }

    /**
     * Requires both the title and an OnClick action, so a header with the same text is not picked;
     * first throws when no row matches.
     */
    private fun row(title: String, root: View = activity.window.decorView) =
        nodes(root).first { title in texts(it) && SemanticsActions.OnClick in it.config }

    /**
     * Invokes the semantics click action instead of sending touch events. root lets a dialog's
     * window be searched instead of the activity's.
     */
    private fun click(title: String, root: View = activity.window.decorView) {
        row(title, root).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun settingsShowThePlayerGroupsAndOpenTheSubtitlesScreen() {
        open()
        val shown = allTexts()
        for (group in listOf("Player", "Subtitles", "Player features", "Gestures", "Layout", "Cache")) {
            assertTrue(group, group in shown)
        }
        // Opening this entry must add a SubtitlesFragment to the activity's own fragment manager.
        click("Chromecast subtitles")
        assertTrue(activity.supportFragmentManager.fragments.any { it is SubtitlesFragment })
        // Back closes the subtitles screen first; the settings stay below it.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is SubtitlesFragment })
        // After back, the nav host must still be on the settings destination.
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        assertEquals(R.id.navigation_settings, host.navController.currentDestination?.id)
    }

    @Test
    fun aSwitchAndAChoiceAreKeptAfterReopening() {
        open()
        // The test relies on the switch starting Off, so one click must turn it On.
        assertEquals(ToggleableState.Off, row("Start paused").config[SemanticsProperties.ToggleableState])
        click("Start paused")
        click("Title length")
        // The choices open in a dialog, so the row is looked up in the latest dialog's window.
        click("32 characters", ShadowDialog.getLatestDialog().window!!.decorView)
        open()
        assertEquals(ToggleableState.On, row("Start paused").config[SemanticsProperties.ToggleableState])
        assertTrue("32 characters" in texts(row("Title length")))
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // The defaults, false and 0, differ from the expected values, so a key that was never
        // written fails.
        assertTrue(prefs.getBoolean("player_start_paused", false))
        assertEquals(32, prefs.getInt("player_limit_title", 0))
    }

    @Test
    fun theCacheEntryShowsTheSizeAndClearingEmptiesTheCacheFolder() {
        // Puts a 5000-byte file in a subfolder of cacheDir before opening, so the cache is not
        // empty.
        val file = File(activity.cacheDir, "media/part.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(5000)) }
        open()
        val clear = "Clear video and image cache"
        // The last text of the merged row is read as the size summary.
        fun summary() = texts(row(clear)).last()
        // Walks cacheDir recursively and adds up the lengths of all its files.
        fun size() = activity.cacheDir.walk().filter { it.isFile }.sumOf { it.length() }
        // Polled rather than asserted once: it passes as soon as the summary matches Formatter's
        // short size for the current total.
        waitFor { summary() == Formatter.formatShortFileSize(activity, size()) }
        assertTrue(size() >= 5000)
        click(clear)
        waitFor { !file.exists() && summary() == Formatter.formatShortFileSize(activity, size()) }
        // The media subfolder itself must be gone, not just emptied.
        assertTrue(activity.cacheDir.walk().none { it == file.parentFile })
    }

    /**
     * Up to 100 rounds of idling, checking, then sleeping 20 ms, so background threads can
     * progress between checks. A last check fails with "timed out".
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    @Test
    fun theLayoutDecidesTheTvGroupAndThePhoneSwitches() {
        Globals.layout = Globals.PHONE
        // isLayout holds when the current layout matches one of the flags combined with or.
        assertTrue(isLayout(PHONE or EMULATOR))
        assertFalse(isLayout(TV or EMULATOR))
        open()
        assertTrue("Seek bar preview" in allTexts())
        assertFalse("Android TV" in allTexts())

        Globals.layout = Globals.TV
        assertTrue(isLayout(TV or EMULATOR))
        assertFalse(isLayout(PHONE))
        // Opening again rebuilds settings under the TV layout.
        open()
        assertTrue("Android TV" in allTexts())
        assertFalse("Seek bar preview" in allTexts())
        assertFalse("Hide control names" in allTexts())
    }
}
