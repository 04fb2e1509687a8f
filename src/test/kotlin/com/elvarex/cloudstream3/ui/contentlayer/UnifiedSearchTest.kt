/*
 * Runs one query on the unified search screen and opens its first result. The stub server starts
 * in @Before, and the gate is entered inside the test. Instead of using settleLooper, the test
 * polls the adapter itself for up to 20 seconds. It then lays the RecyclerView out by hand so the
 * first view holder exists, checks its title, and expects a click to reach the AnimeTv details
 * destination.
 */
package com.elvarex.cloudstream3.ui.contentlayer

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.BehindTheGate
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.startScreen
import com.elvarex.cloudstream3.utils.UIHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The unified search screen over the built-in sources and the stand-in sites, reached by its navigation id. */
@RunWith(RobolectricTestRunner::class)
class UnifiedSearchTest {
    @After
    fun end() = endScreens()

    @Before
    fun startStandIns() = StubServer.start()

    @Test
    fun aQueryListsTheStandInTitleAndOpensItsDetails() {
        BehindTheGate.enter(RuntimeEnvironment.getApplication())
        val activity = startScreen(MainActivity::class.java).get()
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        UIHelper.navigate(activity, R.id.navigation_unified_search)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val list = activity.findViewById<RecyclerView>(R.id.unified_search_recycler)
        // The second argument true submits the query at once.
        activity.findViewById<SearchView>(R.id.unified_search_view).setQuery("Forest Knights", true)
        val until = System.currentTimeMillis() + 20_000
        // The sleep lets background search work run; each idle then delivers its main-thread
        // updates.
        while (list.adapter!!.itemCount == 0 && System.currentTimeMillis() < until) { Thread.sleep(50); looper.idle() }
        val status = activity.findViewById<TextView>(R.id.unified_search_status).text.toString()
        // The status text is the failure message, showing what the screen reported when nothing
        // came back.
        assertTrue(status, list.adapter!!.itemCount > 0)
        // Measured with spec 0, which is UNSPECIFIED, and laid out over 1080 by 1920 pixels so
        // that findViewHolderForAdapterPosition(0) has a bound holder to return.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Forest Knights", first.findViewById<TextView>(R.id.unified_title).text.toString())
        first.performClick()
        looper.idle()
        // A result from the unified list opens the AnimeTv details destination, not the unified
        // one.
        assertEquals(R.id.navigation_animetv_details, nav.currentDestination?.id)
    }
}
