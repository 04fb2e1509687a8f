/*
 * Drives the anime-TV details screen under Robolectric against the StubServer. Each test syncs the
 * content layer, searches for one series and opens its details through a key stored in
 * UnifiedContentHolder. The first test switches seasons and plays S2E1 to its end, then checks
 * Continue Watching and moves on with Next. The second stops the server, retries, and checks that
 * the loaded episodes stay. settle polls the main looper until its condition holds, and endScreens
 * closes everything after each test.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.BehindTheGate
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.settleLooper
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.startScreen
import com.elvarex.cloudstream3.ui.contentlayer.UnifiedContentHolder
import com.elvarex.cloudstream3.ui.home.HomeViewModel
import com.elvarex.cloudstream3.ui.player.GeneratorPlayer
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.elvarex.cloudstream3.utils.UIHelper
import java.time.Duration
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

/** The details screen of a stand-in title, opened with its unified_content_key, and playing from it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class AnimeTvDetailsTest {
    @After
    fun end() = endScreens()

    /**
     * This passes only the condition to settleLooper and leaves its other arguments at their
     * defaults.
     */
    private fun settle(until: () -> Boolean) = settleLooper(until = until)

    /** A fresh install's details screen of the stand-ins' series "بيت الأحلام", opened as search opens it. */
    private fun openDreamHouse(prepare: () -> Unit = {}): NavHostFragment {
        StubServer.start()
        BehindTheGate.enter(RuntimeEnvironment.getApplication())
        // prepare runs after the gate is entered but before MainActivity is created, so the
        // preferences it writes are in place from the first frame.
        prepare()
        val activity = startScreen(MainActivity::class.java).get()
        // last() waits for the final progressive result. single() fails if no series, or more than
        // one, shows that display title.
        val dreamHouse = runBlocking {
            ContentLayerBootstrap.syncFromCloudStream("test")
            ContentLayerBootstrap.searchService.searchGroupedProgressive("بيت الأحلام").last()
                .result.byKind[MediaKind.TvSeries].orEmpty().single { it.titles.display == "بيت الأحلام" }
        }
        UIHelper.navigate(activity, R.id.navigation_animetv_details,
            bundleOf("unified_content_key" to UnifiedContentHolder.put(dreamHouse)))
        return activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    }

    @Test
    fun showsSeasonsAndEpisodesOfSeveralSitesAndPlaysOneIntoContinueWatchingThenNextPlaysTheNext() {
        val host = openDreamHouse {
            // Autoplay off: the episode ends and waits on the Next button.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("player_autoplay_next", false).commit()
        }
        // These are lambdas so the primary fragment and its views are looked up again on each use.
        // Navigating to the player replaces the fragment.
        val screen = { host.childFragmentManager.primaryNavigationFragment!! }
        val episodes = { screen().requireView().findViewById<RecyclerView>(R.id.animetv_details_episodes) }
        settle { episodes().childCount > 0 }

        val seasons = screen().requireView().findViewById<LinearLayout>(R.id.animetv_details_seasons)
        // Each season button is a TextView child of the LinearLayout, and two seasons are expected
        // across the merged sites.
        assertEquals(listOf("Season 1", "Season 2"), (0 until seasons.childCount).map { (seasons.getChildAt(it) as TextView).text.toString() })
        val sources = screen().requireView().findViewById<TextView>(R.id.animetv_details_sources)
        assertTrue(sources.text.toString(), sources.isShown)
        // Choosing the second season reloads the list, which is expected to hold two episodes.
        seasons.getChildAt(1).performClick()
        settle { episodes().adapter!!.itemCount == 2 }

        episodes().getChildAt(0).findViewById<View>(R.id.animetv_ep_play_area).performClick()
        // The wait lasts until the player is the primary fragment and its status is empty.
        settle { screen() is GeneratorPlayer && (screen() as GeneratorPlayer).status.isEmpty() }
        // Played to its end: the position is kept, next-up points Continue Watching at S2E2 and
        // the player offers it.
        val player = screen() as GeneratorPlayer
        // With autoplay off, the Next button is shown only once playback has ended.
        settle { player.requireView().findViewById<View>(R.id.player_next).isShown }
        val resume = HomeViewModel.getResumeWatching()!!.first()
        assertEquals("بيت الأحلام", resume.name)
        // Continue Watching points to the following episode, S2E2, and not to the S2E1 that was
        // played.
        assertEquals(2 to 2, resume.season to resume.episode)

        // Next plays S2E2 in the player's place; S2E1 stays saved as finished.
        val next = DataStoreHelper.getNextUp(resume.parentId)!!
        player.requireView().findViewById<View>(R.id.player_next).performClick()
        // A new player instance (!== player) and a saved position for the next episode show that
        // S2E2 replaced the old player.
        settle { screen() is GeneratorPlayer && screen() !== player && DataStoreHelper.getViewPos(next.episodeId) != null }
        assertTrue(AnimeTvResumeSelector.isCompleted(AnimeTvResumeSelector.progressOf(next.fromEpisodeId)))
    }

    @Test
    fun aRetryThatFindsTheSitesDownShowsTheLoadedDetailsAgain() {
        val host = openDreamHouse()
        settle { host.childFragmentManager.primaryNavigationFragment is AnimeTvDetailsFragment }
        // The provider is scoped to the details fragment, so it returns the same view model that
        // the screen uses.
        val model = ViewModelProvider(host.childFragmentManager.primaryNavigationFragment!!)[AnimeTvDetailsViewModel::class.java]
        settle { model.state.value?.episodes?.isNotEmpty() == true }
        // With the server stopped, every fetch made by the retry fails.
        StubServer.stop()
        try {
            val seen = mutableListOf<AnimeTvDetailsUiState>()
            model.state.observeForever { seen += it }
            model.retry()
            // The wait lasts until a loading state has been seen and the latest state is no longer
            // loading.
            settle { seen.any { it.loading } && !seen.last().loading }
            assertTrue(seen.last().episodes.isNotEmpty())
        } finally {
            // The server is started again in finally, so later tests find it running even when an
            // assertion fails.
            StubServer.start()
        }
    }
}
