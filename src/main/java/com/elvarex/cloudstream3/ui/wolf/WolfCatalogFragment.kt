/*
 * Shows a TV-style catalog landing screen for one media world as vertical lanes of cards and
 * tiles, with separate views for loading, setup, error and empty states. Subclasses supply the
 * world, the top-nav destination and the title and empty-text strings. onBindingCreated wires the
 * adapter, buttons and top nav, then observes the view model's state and starts it. Each state
 * passes through render, which toggles visibility and, once the list diff is applied, decides
 * where TV focus lands. The focused lane key and item id live on the fragment rather than the
 * view, so restoreFocus can return focus to the same item after the view is rebuilt.
 */
package com.elvarex.cloudstream3.ui.wolf

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogQuery
import com.elvarex.cloudstream3.databinding.FragmentWolfCatalogBinding
import com.elvarex.cloudstream3.mvvm.observe
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.ui.animetv.AnimeTvCard
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.ui.animetv.AnimeTvRepoBootstrap
import com.elvarex.cloudstream3.ui.contentlayer.UnifiedContentHolder
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.ui.settings.SettingsFragment.Companion.setSystemBarsPadding
import com.elvarex.cloudstream3.utils.ImageLoader.loadImage
import com.elvarex.cloudstream3.utils.UIHelper.navigate

abstract class WolfCatalogFragment :
    BaseFragment<FragmentWolfCatalogBinding>(BaseFragment.BindingCreator.Inflate(FragmentWolfCatalogBinding::inflate)) {

    /**
     * world is passed to the view model and used as the browse-all query; destination picks the
     * highlighted top-nav item, which is also where focus goes when nothing better is found.
     */
    protected abstract val world: MediaKind
    protected abstract val destination: WolfDestination
    @get:StringRes protected abstract val titleRes: Int
    @get:StringRes protected abstract val emptyRes: Int

    override val rebuildOnResize: Boolean = true

    private val viewModel: WolfCatalogViewModel by viewModels()
    /**
     * backdropUrl is the URL last actually loaded, and backdropTask is the delayed load that has
     * not run yet and can still be cancelled.
     */
    private var backdropUrl: String? = null
    private var backdropTask: Runnable? = null

    override fun fixLayout(view: View) {
        setSystemBarsPadding()
    }

    override fun onBindingCreated(binding: FragmentWolfCatalogBinding) {
        AnimeTvLanguage.applyRtl(binding.root)
        if (binding.root.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            // Mirrors the start-side scrim so its gradient still sits on the start edge in
            // right-to-left layouts.
            binding.wolfCatalogScrimStart.scaleX = -1f
        }
        binding.wolfCatalogTitle.setText(titleRes)
        binding.wolfCatalogEmpty.setText(emptyRes)
        // A newly inflated backdrop view is blank, so the remembered URL is cleared; otherwise
        // showBackdrop would skip reloading that same poster.
        backdropUrl = null

        val adapter = WolfLaneAdapter(
            onOpen = { _, card -> openDetails(card) },
            onSeeAll = { lane -> openBrowse(lane.query, lane.rawTitle) },
            onTile = { _, tile -> openBrowse(tile.query, tile.rawTitle) },
            onFocused = { lane, item ->
                focusedLaneKey = lane.key
                focusedItemId = item.id
                if (item is WolfLaneItem.Card) {
                    // Only cards carry a poster, so focusing a tile leaves the current backdrop in
                    // place.
                    showBackdrop(binding, item.card.posterUrl)
                }
            },
            firstLaneUp = R.id.wolf_catalog_browse_all,
        )
        binding.wolfCatalogLanes.layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(requireContext())
        binding.wolfCatalogLanes.adapter = adapter
        binding.wolfCatalogLanes.setItemViewCacheSize(4)
        WolfLaneAdapter.rebindInPlace(binding.wolfCatalogLanes)

        binding.wolfCatalogBrowseAll.setOnClickListener {
            focusedLaneKey = null
            // Records the sentinel id so that on return restoreFocus targets the browse-all button
            // instead of a lane item.
            focusedItemId = BROWSE_ALL_ID
            openBrowse(CatalogQuery(world), "")
        }
        binding.wolfCatalogRetry.setOnClickListener {
            activity?.let { AnimeTvRepoBootstrap.runIfNeeded(it) }
            viewModel.retry()
        }

        val topNavRebuilt = WolfTopNav.bind(binding.animetvTopNav, destination, R.id.wolf_catalog_lanes)
        binding.wolfCatalogBrowseAll.nextFocusUpId = destination.itemId
        // Focus is restored only when WolfTopNav.bind returns false and an item was focused before
        // this view was created.
        pendingFocusRestore = !topNavRebuilt && focusedItemId != null

        observe(viewModel.state) { state -> render(binding, adapter, state) }

        activity?.let { AnimeTvRepoBootstrap.runIfNeeded(it) }
        viewModel.start(world)
        viewModel.refreshTiles()
    }

    private var pendingFocusRestore = false
    private var retryHadFocus = false
    private var focusedLaneKey: String? = null
    private var focusedItemId: String? = null

    private fun render(
        binding: FragmentWolfCatalogBinding,
        adapter: WolfLaneAdapter,
        state: WolfCatalogLandingState,
    ) {
        val hasLanes = state.lanes.isNotEmpty()
        val fill = if (hasLanes) View.VISIBLE else View.GONE
        // Retry focus is noted before the error view can be hidden, so once lanes arrive focus
        // moves to the top nav instead of being lost.
        if (binding.wolfCatalogRetry.hasFocus()) retryHadFocus = true
        // Only one of progress, error or empty shows at a time, and only while there are no lanes;
        // for example, no lanes, loading false and error false shows just the empty text.
        binding.wolfCatalogProgress.visibility = if (!hasLanes && state.loading) View.VISIBLE else View.GONE
        binding.wolfCatalogSetup.visibility =
            if (!hasLanes && state.loading && state.settingUp) View.VISIBLE else View.GONE
        binding.wolfCatalogErrorText.setText(
            if (state.setupFailed) R.string.wolf_catalog_setup_failed else R.string.wolf_catalog_error,
        )
        binding.wolfCatalogError.visibility =
            if (!hasLanes && !state.loading && state.error) View.VISIBLE else View.GONE
        binding.wolfCatalogEmpty.visibility =
            if (!hasLanes && !state.loading && !state.error) View.VISIBLE else View.GONE
        binding.wolfCatalogLanes.visibility = fill
        binding.wolfCatalogBrowseAll.visibility = fill
        binding.wolfCatalogRefreshing.visibility =
            if (hasLanes && state.refreshing) View.VISIBLE else View.GONE
        // When lanes exist but some providers failed, a generic partial-results note shows and the
        // text view is visible only while it has text.
        binding.wolfCatalogSources.text = if (hasLanes && state.failedProviders.isNotEmpty()) {
            getString(R.string.wolf_catalog_partial_generic)
        } else {
            ""
        }
        binding.wolfCatalogSources.isVisible = binding.wolfCatalogSources.text.isNotEmpty()
        adapter.submitList(state.lanes) {
            // The callback runs after the diff is applied, so item views exist for focus lookups;
            // it does nothing off the TV layout or once the view is gone.
            if (!Globals.isLayout(Globals.TV) || view == null) return@submitList
            // Priority order: a pending restore first, then a move away from the retry button,
            // then a fallback only when nothing in the layout holds focus.
            when {
                pendingFocusRestore && hasLanes -> {
                    pendingFocusRestore = false
                    restoreFocus(binding, adapter)
                }
                retryHadFocus && hasLanes -> {
                    retryHadFocus = false
                    WolfTopNav.focusItem(binding.animetvTopNav, destination)
                }
                binding.root.findFocus() == null -> when {
                    binding.wolfCatalogError.visibility == View.VISIBLE ->
                        binding.wolfCatalogRetry.requestFocus()

                    // While loading is still true, focus is left alone so it is not pulled to the
                    // top nav before content arrives.
                    !state.loading -> WolfTopNav.focusItem(binding.animetvTopNav, destination)
                }
            }
        }
    }

    /**
     * Resolves the recorded sentinel or lane/item pair to a view and requests focus on it; if no
     * view is found or focus fails, focus goes to the destination's top-nav item.
     */
    private fun restoreFocus(binding: FragmentWolfCatalogBinding, adapter: WolfLaneAdapter) {
        val itemId = focusedItemId
        val laneKey = focusedLaneKey
        val focused = when {
            itemId == BROWSE_ALL_ID -> binding.wolfCatalogBrowseAll.requestFocus()
            itemId != null && laneKey != null -> adapter.findItemView(
                binding.wolfCatalogLanes,
                laneKey,
                itemId,
            ) { it.requestFocus() }
            else -> false
        }
        if (!focused) {
            WolfTopNav.focusItem(binding.animetvTopNav, destination)
        }
    }

    /**
     * Debounces backdrop changes: each focus cancels the pending load, so moving from card A to
     * card B within 280 ms loads only B's poster.
     */
    private fun showBackdrop(binding: FragmentWolfCatalogBinding, url: String?) {
        if (url.isNullOrBlank()) return
        backdropTask?.let { binding.root.removeCallbacks(it) }
        // This check comes after the cancel, so returning to the card whose poster is already
        // shown drops any pending load for another card.
        if (url == backdropUrl) return
        val task = Runnable {
            backdropUrl = url
            binding.wolfCatalogBackdrop.loadImage(url)
            binding.wolfCatalogBackdrop.animate().alpha(BACKDROP_ALPHA).setDuration(250L).start()
        }
        backdropTask = task
        binding.root.postDelayed(task, 280L)
    }

    private fun openBrowse(query: CatalogQuery, rawTitle: String) {
        activity?.let { ctx ->
            ctx.navigate(R.id.navigation_wolf_catalog_browse, WolfCatalogBrowseFragment.args(query, rawTitle))
        }
    }

    /**
     * Both the filter and a missing unified entry lead to the same toast; otherwise the content is
     * stored in UnifiedContentHolder and only its key travels in the navigation bundle.
     */
    private fun openDetails(card: AnimeTvCard) {
        if (!WolfDiscoveryFilter.isAllowed(card)) {
            android.widget.Toast.makeText(requireContext(), R.string.animetv_no_playable_item, android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        val content = card.unified ?: run {
            android.widget.Toast.makeText(requireContext(), R.string.animetv_no_playable_item, android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        val key = UnifiedContentHolder.put(content)
        activity?.let { ctx ->
            ctx.navigate(
                R.id.navigation_animetv_details,
                Bundle().apply { putString("unified_content_key", key) },
            )
        }
    }

    override fun onDestroyView() {
        // Cancels the pending backdrop load so it does not run against a view that is being
        // destroyed.
        backdropTask?.let { binding?.root?.removeCallbacks(it) }
        backdropTask = null
        super.onDestroyView()
    }

    companion object {
        private const val BACKDROP_ALPHA = 0.34f
        /**
         * Sentinel kept in focusedItemId to mark the browse-all button.
         */
        private const val BROWSE_ALL_ID = "wolf:browse_all"
    }
}
