/*
 * Lays out poster cards horizontally with three widths of extra space on each side, so neighbours
 * are bound before focus reaches them. Left and right key presses move exactly one position,
 * honouring RTL. A target not yet laid out is scrolled to and focused on the next frame.
 * Horizontal focus never leaves the row.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Horizontal row layout with symmetric prefetch and predictable focus between cards.
 */
class AnimeTvRowLayoutManager(context: Context) :
    LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        // For a 1080 px wide row this lays out 3240 px before and after the viewport; the minimum
        // of 1 keeps it positive while width is 0.
        val extra = (width * 3).coerceAtLeast(1)
        extraLayoutSpace[0] = extra
        extraLayoutSpace[1] = extra
    }

    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            val from = findContainingItemView(focused)
            val pos = if (from != null) getPosition(from) else RecyclerView.NO_POSITION
            if (from != null && pos != RecyclerView.NO_POSITION) {
                // In RTL, FOCUS_RIGHT gives false here, so position 5 moves to 4.
                val goForward = (direction == View.FOCUS_RIGHT) != isLayoutRTL()
                val target = pos + if (goForward) 1 else -1
                if (target in 0 until itemCount) {
                    // Neighbour already laid out: hand it to the focus system directly.
                    findViewByPosition(target)?.let { return it }
                    // Target off-screen: scroll to it and focus it once laid out.
                    (from.parent as? RecyclerView)?.scrollToPosition(target)
                    (from.parent as? RecyclerView)?.post {
                        findViewByPosition(target)?.let { v ->
                            val focusTarget = v.findFocus() ?: v
                            if (focusTarget.isFocusable) focusTarget.requestFocus()
                            else v.requestFocus()
                        }
                    }
                }
            }
            // Returning the current view consumes the key, so focus stays put at either end of the
            // row.
            return focused
        }
        return super.onInterceptFocusSearch(focused, direction)
    }

    override fun onFocusSearchFailed(
        focused: View,
        focusDirection: Int,
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
    ): View? {
        // Same rule when the normal search fails: the focus search returns the current view rather
        // than leaving the row sideways.
        if (focusDirection == View.FOCUS_LEFT || focusDirection == View.FOCUS_RIGHT) return focused
        return super.onFocusSearchFailed(focused, focusDirection, recycler, state)
    }
}
