/*
 * Scales a view up 6% and raises its elevation while focused, and resets both otherwise.
 */
package com.elvarex.cloudstream3.ui.wolf

import android.view.View

internal fun View.focusScale(focused: Boolean) {
    animate().cancel()
    animate().scaleX(if (focused) 1.06f else 1f).scaleY(if (focused) 1.06f else 1f).setDuration(120).start()
    elevation = if (focused) 16f else 0f
}
