/*
 * Renders SingleSelectDialog in a ComponentActivity under Robolectric and taps entries through the
 * dialog's Compose semantics tree rather than through views. Without confirmText, a tap reports
 * the index at once; with it, taps only change the choice and the button reports it. The main
 * looper is idled after each setContent and each tap so that recomposition and callbacks run.
 */
package com.elvarex.cloudstream4.compose

import android.content.ContentProvider
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.startScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The single-choice dialog, its check mark drawn from the app's compose resources (Res.drawable.check). */
@RunWith(RobolectricTestRunner::class)
class DialogTest {
    @After
    fun end() = endScreens()

    /**
     * Depth-first search through the view tree for the first Compose root, which sits below the
     * dialog window's decor view.
     */
    private fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun tap(text: String) {
        // Always taps in the most recently shown dialog.
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // Picks the first merged node whose text equals the given string and runs its click
        // action; the !! fails if that node has no action.
        root(dialog)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // 100 ms lets the click's state change recompose before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun withoutAConfirmButtonATapConfirmsAtOnceAndWithOneTheButtonConfirmsThePick() {
        // The host's part: a device creates the provider the manifest declares; Robolectric creates none.
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(
            Class.forName("org.jetbrains.compose.resources.AndroidContextProvider") as Class<ContentProvider>)
        val picked = mutableListOf<Int>()
        val activity = startScreen(ComponentActivity::class.java).get()
        activity.setContent {
            // The callback appends each reported index.
            SingleSelectDialog(title = "Size", entries = listOf("Small", "Large"), selectedIndex = 0, dismiss = {}) { picked += it }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Large is index 1 and is reported straight away.
        tap("Large")
        assertEquals(listOf(1), picked)

        // The list is not reset, so the counts below include the first pick.
        activity.setContent {
            SingleSelectDialog(title = "Size", entries = listOf("Small", "Large"), selectedIndex = 0, confirmText = "OK",
                dismiss = {}) { picked += it }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // These taps only move the selection, and nothing is reported yet.
        tap("Small")
        tap("Large")
        assertEquals(listOf(1), picked)
        // OK reports the last choice, 1, not the first one tapped.
        tap("OK")
        assertEquals(listOf(1, 1), picked)
    }
}
