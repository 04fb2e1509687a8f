/*
 * Checks the My List flow on the real screens. After the stub server starts and the gate is
 * entered, one TV-series title is taken from a synced, grouped search and its details screen is
 * opened. Its my-list control is clicked, and the test waits for the label to change. The My List
 * grid must then show the title as its first card, and a long-press followed by confirming the
 * dialog must empty the grid. A second test, with no views, checks how
 * AnimeTvMyListViewModel.mergeSameTitle folds repeated cards together.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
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
import com.elvarex.cloudstream3.utils.UIHelper
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformStore
import java.time.Duration
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/** A stand-in title added on its details screen shows in My List; a long-press removes it there. */
@RunWith(RobolectricTestRunner::class)
class AnimeTvMyListTest {
    @After
    fun end() = endScreens()

    /**
     * Passes only the condition to settleLooper; its other arguments keep their defaults.
     */
    private fun settle(until: () -> Boolean) = settleLooper(until = until)

    @Test
    fun addedOnDetailsShowsInMyListAndLongPressRemovesIt() {
        StubServer.start()
        BehindTheGate.enter(RuntimeEnvironment.getApplication())
        val activity = startScreen(MainActivity::class.java).get()
        // last() collects the progressive search to its end and keeps only the final grouped
        // result; single throws unless exactly one TV-series entry has this display title, so a
        // missing or unmerged title fails here.
        val title = runBlocking {
            ContentLayerBootstrap.syncFromCloudStream("test")
            ContentLayerBootstrap.searchService.searchGroupedProgressive("بيت الأحلام").last()
                .result.byKind[MediaKind.TvSeries].orEmpty().single { it.titles.display == "بيت الأحلام" }
        }
        // The bundle carries only the key returned by UnifiedContentHolder.put, under the argument
        // name unified_content_key, not the title itself.
        UIHelper.navigate(activity, R.id.navigation_animetv_details,
            bundleOf("unified_content_key" to UnifiedContentHolder.put(title)))
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // view resolves the primary navigation fragment on every call, so after navigating it
        // searches the screen now on top.
        val view = { id: Int -> host.childFragmentManager.primaryNavigationFragment!!.requireView().findViewById<View>(id) }
        // Waiting for episode rows means the details screen has loaded the title before its
        // my-list control is clicked.
        settle { (view(R.id.animetv_details_episodes) as RecyclerView).childCount > 0 }
        view(R.id.animetv_details_mylist).performClick()
        settle { (view(R.id.animetv_details_mylist) as TextView).text.toString() == activity.getString(R.string.animetv_in_my_list) }
        // Signed out before WolfSync's push: the licence stand-in refuses every session, and the gate
        // check its refusal asks for would sign a later test out.
        WolfPlatformStore.clearAccount(activity)

        UIHelper.navigate(activity, R.id.navigation_animetv_mylist)
        // Like view, grid looks the recycler up afresh each call.
        val grid = { host.childFragmentManager.primaryNavigationFragment!!.requireView().findViewById<RecyclerView>(R.id.animetv_mylist_recycler) }
        // The condition reads child 0, so the added title must be the first card in the grid.
        settle { grid().getChildAt(0).findViewById<TextView>(R.id.animetv_poster_title).text.toString() == "بيت الأحلام" }
        grid().getChildAt(0).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Both must hold: the empty view shown and the adapter holding no items.
        settle { view(R.id.animetv_mylist_empty).isShown && grid().adapter!!.itemCount == 0 }
    }

    @Test
    fun copiesOfOneTitleMergeIntoTheFirstWithEveryBookmarkId() {
        // The third card is a copy of a that differs only in title and in bookmark ids 2 and 1.
        val a = AnimeTvCard("t", "Title", null, bookmarkIds = listOf(1))
        val merged = AnimeTvMyListViewModel.mergeSameTitle(
            listOf(a, AnimeTvCard("u", "Other", null, bookmarkIds = listOf(3)), a.copy(title = "Copy", bookmarkIds = listOf(2, 1))),
        )
        // The merged card keeps the first copy's title and place, its ids become 1 then 2 with the
        // repeated 1 kept once, and the unrelated card stays second with 3.
        assertEquals(listOf("Title" to listOf(1, 2), "Other" to listOf(3)), merged.map { it.title to it.bookmarkIds })
    }
}
