/*
 * Exercises the anime-TV Home screen behind BehindTheGate, fed from the StubServer and
 * AnimeTvContentCache. open clears the process-wide view-model factory, enters the gate, starts
 * MainActivity and chooses English in the language dialog. rows, row and titles read the laid-out
 * RecyclerView children by tag and poster title. One test follows Latest filling in, the prayer
 * widget, the Gulf lane's See all and a card playing; the other seeds stored pages and watch
 * history. After each test the extension bootstrap is waited out before the screens are ended.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.settleLooper
import com.elvarex.cloudstream3.BehindTheGate
import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.SearchDiagnostics
import com.elvarex.cloudstream3.contentlayer.home.UnifiedHomeResult
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.prayer.PrayerSchedule
import com.elvarex.cloudstream3.startScreen
import com.elvarex.cloudstream3.ui.wolf.prayer.WolfPrayerSettings
import com.elvarex.cloudstream3.ui.home.HomeViewModel
import com.elvarex.cloudstream3.ui.player.GeneratorPlayer
import com.elvarex.cloudstream3.ui.wolf.prayer.WolfPrayerWidget
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.elvarex.cloudstream3.utils.downloader.DownloadObjects
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/** Home behind the gate (BehindTheGate), its rows filled from the stand-in sites. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class AnimeTvHomeTest {
    /**
     * This is set only by open; every helper below throws if it is used before open.
     */
    private lateinit var activity: MainActivity
    private fun host() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    private fun home() = host().childFragmentManager.primaryNavigationFragment!!.requireView()
    /**
     * childCount covers only the children that are laid out, so rows off screen are not listed;
     * the large screen qualifier keeps the rows checked here laid out.
     */
    private fun rows() = home().findViewById<RecyclerView>(R.id.animetv_rows).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
    /**
     * first() throws when no laid-out row carries the tag, so callers settle on that row before
     * using it.
     */
    private fun row(id: String) = rows().first { it.tag == id }
    private fun titles(row: View) = row.findViewById<RecyclerView>(R.id.animetv_row_recycler)
        .let { r -> (0 until r.childCount).map { r.getChildAt(it).findViewById<TextView>(R.id.animetv_poster_title).text.toString() } }

    private fun settle(until: () -> Boolean) = settleLooper(600, 30, until)

    private fun open() {
        // The view-model factory is a process-wide singleton holding an earlier test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        BehindTheGate.enter(RuntimeEnvironment.getApplication())
        activity = startScreen(MainActivity::class.java).get()
        // The language dialog is the latest dialog after the first start; choosing English makes
        // the row titles read "Latest anime".
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.animetv_language_english).performClick()
    }

    /** Home's first frame began the extension bootstrap against the stand-ins: it ends before the next test, and Home with it. */
    @After
    fun bootstrapEnds() {
        // The bootstrap started by Home's first frame must leave RUNNING, whatever its outcome,
        // before the screens are ended.
        settle { AnimeTvRepoBootstrap.status.value != AnimeTvRepoBootstrap.Status.RUNNING }
        endScreens()
    }

    @Test
    fun firstRunChoosesTheLanguageThenLatestFillsOnceTheExtensionLoadsAndACardPlays() {
        StubServer.start()
        // Clearing the in-memory cache before and after keeps another test's stored pages out of
        // Latest.
        AnimeTvContentCache.invalidateMemory()
        try {
            open()
            // Home's first load finds no home page among the built-in sources; the anime extension that its
            // first frame installs (AnimeTvRepoBootstrap) fills Latest without Home being left.
            settle { rows().any { it.tag == AnimeTvHomeViewModel.ROW_LATEST } }
            assertEquals("Latest anime", row(AnimeTvHomeViewModel.ROW_LATEST).findViewById<TextView>(R.id.animetv_row_title).text.toString())
            assertEquals("Blue Harbor", titles(row(AnimeTvHomeViewModel.ROW_LATEST)).first())
            // The widget redraws on the looper's minute, which runs on the test's own clock: the line is of this minute or the last.
            val shown = home().findViewById<TextView>(R.id.wolf_prayer_text).text.toString()
            // Both this minute and the one before are accepted, because the clock may pass a
            // minute boundary between the widget's redraw and this check.
            val now = System.currentTimeMillis()
            assertTrue(shown, listOf(now, now - 60_000).any { WolfPrayerWidget.line(activity, PrayerSchedule.statusAt(WolfPrayerSettings.city(activity), it)) == shown })
            assertEquals("Doha", home().findViewById<TextView>(R.id.wolf_prayer_city).text.toString())

            // The Gulf lane arrives once the regional index has crawled Akwam; its See all browses the collection.
            settle { rows().any { it.tag == AnimeTvHomeViewModel.ROW_GULF_SERIES } }
            val gulf = row(AnimeTvHomeViewModel.ROW_GULF_SERIES).findViewById<RecyclerView>(R.id.animetv_row_recycler)
            // The See all card is the last child in the lane, after its title cards.
            val seeAll = gulf.getChildAt(gulf.childCount - 1)
            assertEquals("1 title", seeAll.findViewById<TextView>(R.id.wolf_see_all_count).text.toString())
            seeAll.performClick()
            settle { host().navController.currentDestination?.id == R.id.navigation_wolf_catalog_browse }

            // Back on Home, the first Latest card opens its details from the extension and plays.
            host().navController.popBackStack()
            settle { rows().any { it.tag == AnimeTvHomeViewModel.ROW_LATEST } }
            row(AnimeTvHomeViewModel.ROW_LATEST).findViewById<RecyclerView>(R.id.animetv_row_recycler).getChildAt(0).performClick()
            val screen = { host().childFragmentManager.primaryNavigationFragment!! }
            val episodes = { screen().requireView().findViewById<RecyclerView>(R.id.animetv_details_episodes) }
            settle { episodes().childCount > 0 }
            assertEquals("Blue Harbor", screen().requireView().findViewById<TextView>(R.id.animetv_details_title).text.toString())
            episodes().getChildAt(0).findViewById<View>(R.id.animetv_ep_play_area).performClick()
            settle { screen() is GeneratorPlayer && (screen() as GeneratorPlayer).status.isEmpty() }
        } finally {
            AnimeTvContentCache.invalidateMemory()
        }
    }

    @Test
    fun storedPagesMergeIntoLatestAfterOneContinueCardPerTitleWhoseLongPressRemovesEveryCopy() {
        val app = RuntimeEnvironment.getApplication()
        // This builds a home result of Anime items titled "Title <id>" with empty diagnostics.
        fun page(vararg ids: String) = UnifiedHomeResult(
            ids.map { UnifiedContent(it, MediaKind.Anime, NormalizedTitles(display = "Title $it")) },
            SearchDiagnostics(emptyList(), 0, 0, 0, 0L),
        )
        AnimeTvContentCache.setInterval(app, AnimeTvContentCache.RefreshInterval.MANUAL)
        // The interval is MANUAL before two pages are stored that share "b". Latest is expected to
        // list a, b and c once each, in page order.
        AnimeTvContentCache.putHome(app, 1, "Anime", page("a", "b"))
        AnimeTvContentCache.putHome(app, 2, "Anime", page("b", "c"))
        // One title watched under two parent ids: episode 1 first, episode 2 later.
        listOf(Triple(11, 101, 1), Triple(12, 102, 2)).forEach { (parent, episodeId, episode) ->
            CloudStreamApp.setKey("download_header_cache", "$parent", DownloadObjects.DownloadHeaderCached(
                "Akwam", "https://ak.sv/series/1/dream-house", TvType.TvSeries, "Dream House", null, 0L, parent))
            // Update times are 1000 and 2000, so episode 2 is the later watch. Each position is
            // 600000 of 1200000 ms, halfway through.
            DataStoreHelper.setLastWatched(parent, episodeId, episode, 1, updateTime = 1_000L * episode)
            DataStoreHelper.setViewPosAt(episodeId, 600_000L, 1_200_000L, 1_000L * episode)
        }
        try {
            StubServer.start()
            open()
            settle { rows().any { it.tag == AnimeTvHomeViewModel.ROW_LATEST } }
            // With history present, the Continue row comes first and Latest second.
            assertEquals(listOf(AnimeTvHomeViewModel.ROW_CONTINUE, AnimeTvHomeViewModel.ROW_LATEST), rows().map { it.tag }.take(2))
            assertEquals(listOf("Title a", "Title b", "Title c"), titles(row(AnimeTvHomeViewModel.ROW_LATEST)))
            val card = row(AnimeTvHomeViewModel.ROW_CONTINUE).findViewById<RecyclerView>(R.id.animetv_row_recycler).let { r ->
                assertEquals(1, r.childCount)
                r.getChildAt(0)
            }
            // The card shows season 1, episode 2, taken from the later of the two watches.
            assertEquals(activity.getString(R.string.animetv_season_episode_label, 1, 2),
                card.findViewById<TextView>(R.id.animetv_poster_subtitle).text.toString())

            // Confirming the long-press dialog is expected to remove both parents' entries: the
            // Continue row disappears and the resume list is empty.
            card.performLongClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            settle { rows().none { it.tag == AnimeTvHomeViewModel.ROW_CONTINUE } }
            assertEquals(emptyList<Any>(), HomeViewModel.getResumeWatching().orEmpty())
        } finally {
            AnimeTvContentCache.invalidateMemory()
        }
    }
}
