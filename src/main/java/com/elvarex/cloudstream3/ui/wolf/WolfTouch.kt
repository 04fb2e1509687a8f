package com.elvarex.cloudstream3.ui.wolf

import android.view.View
import android.view.ViewGroup
import android.widget.EditText

/**
 * Touch-mode focus policy shared by all wolf UI entry points.
 *
 * Inflated shared layouts can carry "focusable in touch mode"; walking the final view tree
 * clears that marker on everything except text fields.
 */
object WolfTouch {
    /**
     * Always false, so clearTouchFocus always walks the whole tree.
     */
    val focusInTouchMode: Boolean
        get() = false

    fun clearTouchFocus(root: View) {
        if (focusInTouchMode) return
        // Text fields keep touch-mode focusability so a tap can still focus them.
        if (root !is EditText) root.isFocusableInTouchMode = false
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) clearTouchFocus(root.getChildAt(i))
        }
    }
}
