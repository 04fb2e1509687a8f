/*
 * spanCount turns the configuration's dp widths into a column count. fitCell then sizes each cell
 * in pixels from the RecyclerView's width and the span count its GridLayoutManager holds.
 */
package com.elvarex.cloudstream3.ui.wolf

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.R
import kotlin.ranges.coerceIn

/** Picks grid span counts from the screen width and sizes grid cells to fit their span. */
internal object WolfGrid {
    fun spanCount(context: Context): Int {
        val config = context.resources.configuration
        val smallestWidth = config.smallestScreenWidthDp
        val tablet = smallestWidth >= 600
        val usingNavRail =
            tablet || config.orientation == Configuration.ORIENTATION_LANDSCAPE
        // A tablet (smallest width 600dp or more) or a landscape screen is taken to show the nav
        // rail. Its pixel width is converted to dp so it can be subtracted from screenWidthDp.
        val railWidth = if (usingNavRail) {
            context.resources.getDimension(R.dimen.nav_rail_view_width) /
                context.resources.displayMetrics.density
        } else {
            0f
        }
        // Example: a 411dp phone in portrait has no rail, so 411 − 24 = 387 and 387 / 104 ≈ 3.7,
        // giving 3 columns. The result is then clamped to 3..10.
        val availableDp = config.screenWidthDp - railWidth - 24f
        val target = if (tablet) 140 else 104
        return (availableDp / target).toInt().coerceIn(3, 10)
    }

    fun fitCell(parent: ViewGroup, card: View, poster: View?) {
        val recycler = parent as? RecyclerView ?: return
        val manager = recycler.layoutManager as? GridLayoutManager ?: return
        val spans = manager.spanCount
        // Before layout the recycler's width is 0, so the display width is used instead.
        val available =
            (recycler.width.takeIf { it > 0 } ?: recycler.resources.displayMetrics.widthPixels) -
                recycler.paddingLeft -
                recycler.paddingRight
        val cellWidth = available / spans
        val params = card.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val itemWidth = cellWidth - params.leftMargin - params.rightMargin
        if (itemWidth <= 0) return
        params.width = itemWidth
        card.layoutParams = params
        poster?.updateLayoutParams<ViewGroup.LayoutParams> {
            val posterWidth = itemWidth - card.paddingLeft - card.paddingRight
            width = posterWidth
            // Keeps the poster at a 150:214 ratio, so a 300px-wide poster is 428px tall.
            height = posterWidth * 214 / 150
        }
    }
}
