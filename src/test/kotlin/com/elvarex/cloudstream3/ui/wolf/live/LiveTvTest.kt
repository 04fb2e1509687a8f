/*
 * Drives the Live TV screens inside MainActivity at 1280 by 800 dp, with channels fetched from the
 * iptv-org stub. Before each test, reflection resets the WolfLiveTv singleton's private snapshot
 * flow, restored flag and meta object. The test then enters the gate, opens the Live TV
 * destination and waits for the first card. Helpers reach the view of the destination now shown
 * and look up grid cards and sidebar entries by tag, so tests click and assert by channel, country
 * or section key.
 */
package com.elvarex.cloudstream3.ui.wolf.live

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.BehindTheGate
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.settleLooper
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.startScreen
import com.elvarex.cloudstream3.utils.UIHelper
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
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
import stubs.StubServer

/** Live TV behind the gate (BehindTheGate), its index fetched from the iptv-org stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class LiveTvTest {
    @After
    fun end() = endScreens()

    private lateinit var activity: MainActivity
    private val host get() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    /**
     * The NavHost's primary navigation fragment is the destination now shown, so this view changes
     * after each navigation.
     */
    private fun screen(): View = host.childFragmentManager.primaryNavigationFragment!!.requireView()
    private fun <T : View> view(id: Int): T = screen().findViewById(id)
    /**
     * Only bound children can be found, so null means the card is not listed or not laid out.
     */
    private fun card(id: String): View? = view<RecyclerView>(R.id.wolf_live_grid).findViewWithTag(id)
    private fun side(key: String): View? = view<RecyclerView>(R.id.wolf_live_sidebar).findViewWithTag(key)

    @Before
    fun open() {
        // The hub outlives a test: start each one from an empty hub that restores and fetches anew.
        @Suppress("UNCHECKED_CAST")
        (field("_snapshot") as MutableStateFlow<LiveSnapshot>).value = LiveSnapshot()
        set("restored", false)
        set("meta", field("meta").javaClass.getDeclaredConstructor().newInstance())
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        BehindTheGate.enter(app)
        activity = startScreen(MainActivity::class.java).get()
        UIHelper.navigate(activity, R.id.navigation_wolf_livetv)
        // Waits for Al Jazeera's card, so each test starts with a filled grid.
        settle { card("iptv:AlJazeera.qa") != null }
    }

    private fun field(name: String) = WolfLiveTv::class.java.getDeclaredField(name).apply { isAccessible = true }.get(WolfLiveTv)
    private fun set(name: String, value: Any) = WolfLiveTv::class.java.getDeclaredField(name).apply { isAccessible = true }.set(WolfLiveTv, value)

    private fun settle(until: () -> Boolean) = settleLooper(400, until = until)

    @Test
    fun listsTheStandInsChannelsBySectionAndCountry() {
        assertEquals("All channels", view<TextView>(R.id.wolf_live_section_title).text.toString())
        // The Countries entry is found by the section's key, used as the sidebar tag.
        side(LiveSection.Countries.key)!!.performClick()
        // Egypt is off by default; the Gulf countries come first, then the US.
        settle { card("country:QA") != null }
        val countries = view<RecyclerView>(R.id.wolf_live_grid).let { g -> (0 until g.childCount).map { g.getChildAt(it).tag } }
        // Country cards come in this order: QA, SA, KW, AE, then US; EG is absent because it is
        // off by default.
        assertEquals(listOf("country:QA", "country:SA", "country:KW", "country:AE", "country:US"), countries)
        card("country:SA")!!.performClick()
        settle { card("iptv:SBC.sa") != null }
        // Saudi Arabia's page holds three channel cards, SBC among them.
        assertEquals(3, view<RecyclerView>(R.id.wolf_live_grid).childCount)
    }

    @Test
    fun hidingAChannelRemovesItAndManageRestoresIt() {
        // The long click opens a dialog; the test clicks its item at position 1 and expects SBC to
        // leave the grid.
        card("iptv:SBC.sa")!!.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L)
        settle { card("iptv:SBC.sa") == null }

        UIHelper.navigate(activity, R.id.navigation_wolf_livetv_manage)
        settle { screen().findViewById<View>(R.id.wolf_live_manage_tab_hidden) != null }
        view<View>(R.id.wolf_live_manage_tab_hidden).performClick()
        val list = { view<RecyclerView>(R.id.wolf_live_manage_list) }
        // SBC is the only hidden item, so the Hidden tab shows one row.
        settle { list().childCount == 1 }
        assertEquals("SBC", list().getChildAt(0).findViewById<TextView>(R.id.wolf_live_manage_name).text.toString())
        // Clicking the row restores the channel and leaves the Hidden tab empty.
        list().getChildAt(0).performClick()
        settle { view<View>(R.id.wolf_live_manage_empty).visibility == View.VISIBLE }

        // Going back to the grid shows SBC again.
        activity.onBackPressedDispatcher.onBackPressed()
        settle { card("iptv:SBC.sa") != null }
    }

    @Test
    fun searchWithNoMatchShowsTheEmptyState() {
        view<TextView>(R.id.wolf_live_search).text = "zzqx"
        // The query filters asynchronously, so wait for the message view before checking its text.
        settle { view<TextView>(R.id.wolf_live_message).visibility == View.VISIBLE }
        assertEquals("No channels match your search.", view<TextView>(R.id.wolf_live_message).text.toString())
        assertEquals(0, view<RecyclerView>(R.id.wolf_live_grid).childCount)
    }

    @Test
    fun playingMovesPastADeadStreamAndChannelUpFollowsTheQueue() {
        val grid = view<RecyclerView>(R.id.wolf_live_grid)
        // Records the card tags in grid order; the play queue must equal them.
        val shown = (0 until grid.childCount).map { grid.getChildAt(it).tag as String }
        card("iptv:AlJazeera.qa")!!.performClick()
        settle { host.navController.currentDestination?.id == R.id.navigation_wolf_livetv_player }
        // The queue is the page in its order; the channel's first stream answers 404, the second plays.
        assertEquals(shown, LivePlayQueue.ids)
        settle { WolfLiveTv.snapshot.value.health["iptv:AlJazeera.qa"]?.goodStream != null }
        assertEquals("https://streams.iptv.example/AlJazeera.qa/1.mp4", WolfLiveTv.snapshot.value.health["iptv:AlJazeera.qa"]!!.goodStream)
        assertFalse(view<View>(R.id.wolf_live_player_status).isShown)

        val recent = { WolfLiveTv.snapshot.value.state.recentLiveChannelIds }
        // From the played channel, up gives shown[1], down gives shown[0], and down again wraps
        // round to the last card.
        for ((key, expected) in listOf(KeyEvent.KEYCODE_CHANNEL_UP to shown[1], KeyEvent.KEYCODE_CHANNEL_DOWN to shown[0],
            KeyEvent.KEYCODE_CHANNEL_DOWN to shown.last())) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            assertEquals(expected, LivePlayQueue.lastPlayed)
            // The recent list updates asynchronously, so wait until its first entry is the channel
            // just played.
            settle { recent().first() == expected }
        }
        // Recent channels are newest first.
        assertEquals(listOf(shown.last(), shown[0], shown[1]), recent())
    }

    @Test
    fun importerDropsAdultReligiousAndBareIpAndKeepsFiveStreams() {
        // Checks the imported index itself: dropped channels, kept categories, stream caps and the
        // import counts.
        val index = WolfLiveTv.snapshot.value.index!!
        val ids = index.channels.map { it.id }
        assertFalse("iptv:VelvetLounge.us" in ids)
        assertFalse("iptv:GospelLife.us" in ids)
        assertFalse("iptv:CityCam.us" in ids)
        assertEquals(listOf("islamic"), index.channels.first { it.id == "iptv:SaudiQuranTV.sa" }.categories)
        // KTV1 keeps a single stream.
        assertEquals(1, index.channels.first { it.id == "iptv:KTV1.kw" }.streams.size)
        // Seven streams, best first: the geo-blocked one goes last and the two lowest fall off.
        val nasa = index.channels.first { it.id == "iptv:NASATV.us" }.streams
        assertEquals(listOf("1080p", "720p", "540p", "480p", "360p"), nasa.map { it.quality })
        assertTrue(nasa.none { it.hls })
        // The stats count one adult channel removed, one religious channel excluded and two
        // bare-IP streams skipped.
        assertEquals(listOf(1, 1, 2), index.stats.run { listOf(adultRemoved, religiousExcluded, bareIpStreamsSkipped) })
    }
}
