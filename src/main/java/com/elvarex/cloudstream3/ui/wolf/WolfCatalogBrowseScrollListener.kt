/*
 * Asks the fragment's view model for the next catalog page while the user scrolls down near the
 * end of a poster grid.
 */
package com.elvarex.cloudstream3.ui.wolf

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.ui.animetv.AnimeTvPosterAdapter

class WolfCatalogBrowseScrollListener(
    private val adapter: AnimeTvPosterAdapter, 
    private val span: Int, 
    private val fragment: WolfCatalogBrowseFragment
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        val lm = rv.layoutManager as? GridLayoutManager ?: return
        // Upward or zero scrolls are ignored, so scrolling back never requests pages.
        if (dy <= 0) return
        
        // Request the next page once the last row of posters comes into view
        if (lm.findLastVisibleItemPosition() >= adapter.itemCount - span) {
            // For example, with span 3 and 30 items, any visible position of 27 or later calls
            // loadMore.
            fragment.viewModel.loadMore()
        }
    }
}
