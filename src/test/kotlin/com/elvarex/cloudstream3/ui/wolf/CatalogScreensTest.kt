package com.elvarex.cloudstream3.ui.wolf

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.BehindTheGate
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.startScreen
import com.elvarex.cloudstream3.ui.animetv.AnimeTvContentCache
import com.elvarex.cloudstream3.ui.animetv.AnimeTvRepoBootstrap
import com.elvarex.cloudstream3.utils.UIHelper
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

/**
 * The Anime landing and browsing a catalog, behind the gate (BehindTheGate), on the stand-ins; the extensions
 * come from the repository stand-in through the app's own first-run bootstrap.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class CatalogScreensTest {
    @After
    fun end() = endScreens()

    private lateinit var activity: MainActivity
    private val host get() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    private fun <T : View> view(id: Int): T = host.childFragmentManager.primaryNavigationFragment!!.requireView().findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun lanes() = view<RecyclerView>(R.id.wolf_catalog_lanes).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    private fun lane(title: String) = lanes().first { it.findViewById<TextView>(R.id.wolf_lane_title).text == title }

    private fun firstCard(lane: View) =
        lane.findViewById<RecyclerView>(R.id.wolf_lane_recycler).getChildAt(0).findViewById<TextView>(R.id.animetv_poster_title).text.toString()

    private fun settle(until: () -> Boolean) {
        // Bounded by the wall clock: the sources answer on background threads, slowly on a loaded machine.
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (runCatching(until).getOrDefault(false)) return
            Thread.sleep(30)
        }
        throw AssertionError("timed out")
    }

    /** Starts the launcher behind the gate, runs [onHome] on the start screen, then opens [destination]. */
    private fun open(destination: Int, onHome: () -> Unit = {}) {
        // The view-model factory is a process-wide singleton holding an earlier test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        BehindTheGate.enter(RuntimeEnvironment.getApplication())
        activity = startScreen(MainActivity::class.java).get()
        onHome()
        UIHelper.navigate(activity, destination)
    }

    /** Home's first run has installed the extensions from the repository stand-in: Akwam and the anime extension are loaded. */
    private fun extensionsLoaded() = settle {
        AnimeTvRepoBootstrap.status.value == AnimeTvRepoBootstrap.Status.READY &&
            APIHolder.apis.withLock { APIHolder.apis.filter { it.sourcePlugin != null }.map { it.name }.containsAll(listOf("Akwam", "AnimeHome")) }
    }

    @Test
    fun moviesLandingPaintsTheStoredLandingWithoutAnySource() {
        // As saveLandingCache stores a settled landing; no source offers a Movies home page.
        val ref = WolfCatalogCache.DiskRef("topcinema", "TopCinema", "https://web.topcinema.io/moon-journey/")
        WolfCatalogCache.save(RuntimeEnvironment.getApplication(), WolfCatalogCache.DiskLanding(
            world = "Movie", fetchedAtMs = System.currentTimeMillis(), providers = listOf("TopCinema"),
            lanes = listOf(WolfCatalogCache.DiskLane("popular", "popular", title = "Popular",
                items = listOf(WolfCatalogCache.DiskItem("moon", "Movie", "Moon Journey", year = 2004, providers = listOf(ref))))),
        ))
        StubServer.start()
        open(R.id.navigation_wolf_movies)
        settle { lanes().isNotEmpty() }
        assertEquals("Moon Journey", firstCard(lane("Popular")))
    }

    @Test
    fun seriesLandingShowsRetryWhileNoSiteAnswersThenAkwamLanes() {
        ContentLayerBootstrap.catalogService.invalidateNow()
        StubServer.start()
        try {
            // Home's first run installs the extensions; then the sites stop answering.
            open(R.id.navigation_wolf_series) {
                extensionsLoaded()
                StubServer.stop()
            }
            settle { view<View>(R.id.wolf_catalog_error).isShown }
        } finally {
            StubServer.start()
        }
        assertEquals("The catalog sources did not answer.", text(R.id.wolf_catalog_error_text))
        // The failures opened Akwam's circuit; the refresh the settings offer closes it again.
        AnimeTvContentCache.requestForceRefresh(activity)
        view<View>(R.id.wolf_catalog_retry).performClick()
        settle { lanes().isNotEmpty() }
        assertEquals(listOf("Recently added", "Arabic"), lanes().take(2).map { it.findViewById<TextView>(R.id.wolf_lane_title).text.toString() })
        assertEquals("بيت الأحلام", firstCard(lane("Arabic")))
    }

    @Test
    fun moviesLandingFillsFromAkwam() {
        StubServer.start()
        // Drops what an earlier test left in the process-wide caches, as the settings' refresh does.
        AnimeTvContentCache.requestForceRefresh(RuntimeEnvironment.getApplication())
        open(R.id.navigation_wolf_movies, ::extensionsLoaded)
        settle { firstCard(lane("Recently added")) == "رحلة القمر" }
    }

    @Test
    fun animeLandingSeeAllBrowsesPagedAndFiltered() {
        StubServer.start()
        AnimeTvContentCache.requestForceRefresh(RuntimeEnvironment.getApplication())
        open(R.id.navigation_wolf_anime, ::extensionsLoaded)
        // The anime extension's two rows, the movies row further down the landing.
        settle { lane("Recently added").isShown }
        val landing = view<RecyclerView>(R.id.wolf_catalog_lanes)
        settle { landing.scrollBy(0, 100); lane("Anime movies").isShown }
        assertEquals("8 titles", lane("Anime movies").findViewById<TextView>(R.id.wolf_lane_count).text.toString())
        landing.scrollToPosition(0)
        settle { lane("Recently added").isShown }
        val series = lane("Recently added")
        assertEquals("20 titles", series.findViewById<TextView>(R.id.wolf_lane_count).text.toString())

        val row = series.findViewById<RecyclerView>(R.id.wolf_lane_recycler)
        row.scrollToPosition(row.adapter!!.itemCount - 1)
        settle { row.findViewWithTag<View>(WolfLaneItem.SEE_ALL_ID) != null }
        row.findViewWithTag<View>(WolfLaneItem.SEE_ALL_ID).performClick()
        settle { host.navController.currentDestination?.id == R.id.navigation_wolf_catalog_browse && text(R.id.wolf_browse_count) == "20 titles" }
        assertEquals("Recently added", text(R.id.wolf_browse_title))

        // Scrolling to the end loads the plugin's second page.
        val grid = view<RecyclerView>(R.id.wolf_browse_grid)
        settle { grid.scrollBy(0, 20_000); text(R.id.wolf_browse_count) == "40 titles" }

        // The year chip narrows the grid to one year's titles.
        view<View>(R.id.wolf_browse_chip_year).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val years = (1 until dialog.listView.count).map { dialog.listView.adapter.getItem(it).toString() }
        dialog.listView.performItemClick(null, 2, 2L)
        settle { text(R.id.wolf_browse_chip_year).endsWith(years[1]) && grid.childCount > 0 }
        settle { (0 until grid.childCount).all { grid.getChildAt(it).findViewById<TextView>(R.id.animetv_poster_subtitle).text == years[1] } }
        assertTrue(grid.adapter!!.itemCount in 1 until 40)

        // Back to any year: the grid kept for that query returns at once, both pages.
        view<View>(R.id.wolf_browse_chip_year).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0L)
        assertEquals("40 titles", text(R.id.wolf_browse_count))
    }
}
