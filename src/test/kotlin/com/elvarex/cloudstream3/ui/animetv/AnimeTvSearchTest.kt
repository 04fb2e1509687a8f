/*
 * Drives the Search tab through its EditText. The prompt shows first, and an IME search action
 * fills the results with a matching poster. Clearing the text brings the prompt back, new text
 * alone fills the results again, and clicking a result navigates to the details destination. A
 * second test checks the phase that AnimeTvSearchViewModel.phaseOf picks from a card count and
 * source flags.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The Search tab: a query finds a stand-in title and opens it; a blank query shows the screen's prompt. */
@RunWith(RobolectricTestRunner::class)
class AnimeTvSearchTest {
    @After
    fun end() = endScreens()

    private fun settle(until: () -> Boolean) = settleLooper(until = until)

    @Test
    fun aQueryFindsTheStandInTitleAndABlankOneShowsThePrompt() {
        StubServer.start()
        BehindTheGate.enter(RuntimeEnvironment.getApplication())
        val activity = startScreen(MainActivity::class.java).get()
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        UIHelper.navigate(activity, R.id.navigation_animetv_search)
        // Waits until the search fragment's view exists, since the lookups below go through the
        // activity.
        settle { activity.findViewById<EditText>(R.id.animetv_search_input) != null }
        val input = activity.findViewById<EditText>(R.id.animetv_search_input)
        val message = activity.findViewById<TextView>(R.id.animetv_search_message)
        assertEquals(activity.getString(R.string.animetv_search_prompt), message.text.toString())

        input.setText("Forest Knights")
        // IME_ACTION_SEARCH submits the query as the keyboard's search key would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = activity.findViewById<RecyclerView>(R.id.animetv_search_results)
        settle { results.getChildAt(0).findViewById<TextView>(R.id.animetv_poster_title).text.toString() == "Forest Knights" }

        input.setText("")
        settle { message.isShown && message.text.toString() == activity.getString(R.string.animetv_search_prompt) }

        // No editor action is sent this time, so a text change alone must start the search.
        input.setText("Forest Knights")
        settle { results.childCount > 0 }
        results.getChildAt(0).performClick()
        // currentDestination can be null while no destination is set, hence the safe call.
        settle { nav.currentDestination?.id == R.id.navigation_animetv_details }
    }

    @Test
    fun phaseIsResultsWithCardsAndErrorOnlyWhenEverySourceFailedOrOffline() {
        // In these cases, any card gives RESULTS; with zero cards a false second argument gives
        // LOADING, a list of all true or all false gives ERROR, and a mixed list gives EMPTY.
        assertEquals(AnimeTvSearchPhase.RESULTS, AnimeTvSearchViewModel.phaseOf(1, false, listOf(false), false))
        assertEquals(AnimeTvSearchPhase.LOADING, AnimeTvSearchViewModel.phaseOf(0, false, emptyList(), true))
        assertEquals(AnimeTvSearchPhase.ERROR, AnimeTvSearchViewModel.phaseOf(0, true, listOf(true), false))
        assertEquals(AnimeTvSearchPhase.ERROR, AnimeTvSearchViewModel.phaseOf(0, true, listOf(false, false), true))
        assertEquals(AnimeTvSearchPhase.EMPTY, AnimeTvSearchViewModel.phaseOf(0, true, listOf(true, false), true))
    }
}
