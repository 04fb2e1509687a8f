/*
 * Opens the unified details destination for one title taken from a synced, grouped search, as the
 * AnimeTv details tests do. The test waits until the details fragment shows episode rows. It then
 * checks the title text, that the providers text names each distinct source, and that the status
 * starts with their count. It also checks that an episode row shows its play-via text and that
 * clicking it brings up GeneratorPlayer with an empty status.
 */
package com.elvarex.cloudstream3.ui.contentlayer

import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.BehindTheGate
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.settleLooper
import com.elvarex.cloudstream3.startScreen
import com.elvarex.cloudstream3.ui.player.GeneratorPlayer
import com.elvarex.cloudstream3.utils.UIHelper
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/** The unified details screen, opened by its navigation id with a stand-in title's key, and playing from it. */
@RunWith(RobolectricTestRunner::class)
class UnifiedDetailsTest {
    @After
    fun end() = endScreens()

    @Test
    fun showsTheMergedTitleAndItsEpisodesAndPlaysOne() {
        StubServer.start()
        BehindTheGate.enter(RuntimeEnvironment.getApplication())
        val activity = startScreen(MainActivity::class.java).get()
        val dreamHouse = runBlocking {
            ContentLayerBootstrap.syncFromCloudStream("test")
            ContentLayerBootstrap.searchService.searchGroupedProgressive("بيت الأحلام").last()
                .result.byKind[MediaKind.TvSeries].orEmpty().single { it.titles.display == "بيت الأحلام" }
        }
        UIHelper.navigate(activity, R.id.navigation_unified_details,
            bundleOf("unified_content_key" to UnifiedContentHolder.put(dreamHouse)))
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // screen resolves the current fragment on each call, so it reports the player once
        // navigation has replaced the details screen.
        val screen = { host.childFragmentManager.primaryNavigationFragment!! }
        val text = { id: Int -> screen().requireView().findViewById<TextView>(id).text.toString() }
        val episodes = { screen().requireView().findViewById<RecyclerView>(R.id.unified_episode_recycler) }
        // && short-circuits, so episodes() is only looked up once the details fragment is on top.
        settleLooper { screen() is UnifiedDetailsFragment && episodes().childCount > 0 }

        assertEquals("بيت الأحلام", text(R.id.unified_details_title))
        // Merged from several sources: each is named, and the status counts them.
        val sources = dreamHouse.providers.map { it.providerName }.distinct()
        // The source list is the failure message, so a failed run shows which sources merged.
        assertTrue(sources.toString(), sources.size > 1)
        sources.forEach { assertTrue(text(R.id.unified_details_providers), it in text(R.id.unified_details_providers)) }
        // With three distinct sources, for example, the status must start with "Loaded 3
        // providers".
        assertTrue(text(R.id.unified_details_status), text(R.id.unified_details_status).startsWith("Loaded ${sources.size} providers"))
        val first = episodes().getChildAt(0)
        assertTrue(first.findViewById<TextView>(R.id.unified_episode_providers).text.startsWith("Play via: "))

        first.performClick()
        settleLooper { screen() is GeneratorPlayer && (screen() as GeneratorPlayer).status.isEmpty() }
    }
}
