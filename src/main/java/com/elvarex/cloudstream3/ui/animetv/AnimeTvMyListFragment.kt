/*
 * Shows the user's saved titles as a poster grid, loading them through the view model on every
 * resume and again whenever the sync flow emits after its first value. One state observer toggles
 * the progress, empty, summary and grid views and then submits the cards to the adapter. On TV
 * layouts the submit callback decides where focus goes. Card focus callbacks record the focused
 * card's id and index, so after a removal or a new binding the same card, or the nearest position,
 * gets focus again; if no card can take it, focus falls back to the My List tab.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.FragmentAnimetvMylistBinding
import com.elvarex.cloudstream3.mvvm.observe
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.ui.contentlayer.UnifiedContentHolder
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.ui.settings.SettingsFragment.Companion.setSystemBarsPadding
import com.elvarex.cloudstream3.ui.wolf.WolfDestination
import com.elvarex.cloudstream3.ui.wolf.WolfGrid
import com.elvarex.cloudstream3.ui.wolf.WolfTopNav
import com.elvarex.cloudstream3.utils.AppContextUtils.setDefaultFocus
import com.elvarex.cloudstream3.utils.UIHelper.navigate
import com.elvarex.cloudstream3.wolf.account.WolfSync
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Watchlist grid showing saved titles as AnimeTV posters, with top navigation
 * and long-press removal.
 */
class AnimeTvMyListFragment :
    BaseFragment<FragmentAnimetvMylistBinding>(BaseFragment.BindingCreator.Inflate(FragmentAnimetvMylistBinding::inflate)) {

    override val rebuildOnResize = true
    override fun fixLayout(view: View) = setSystemBarsPadding()

    private val viewModel: AnimeTvMyListViewModel by viewModels()

    /**
     * These live on the fragment rather than the binding, so they carry over when the view is
     * rebuilt.
     */
    private var focusedCardId: String? = null
    private var focusedIndex = 0
    /**
     * When true, the next completed, non-loading list submit restores the remembered card instead
     * of applying the default focus.
     */
    private var pendingFocusRestore = false

    override fun onBindingCreated(binding: FragmentAnimetvMylistBinding) {
        AnimeTvLanguage.applyRtl(binding.root)

        val topNavFocused = WolfTopNav.bind(
            binding.animetvTopNav,
            WolfDestination.MyList,
            R.id.animetv_mylist_recycler,
        )

        val adapter = AnimeTvPosterAdapter(
            rowId = "mylist",
            onOpen = { card ->
                card.unified?.let { content ->
                    val key = UnifiedContentHolder.put(content)
                    // Only the key from UnifiedContentHolder goes into the bundle; a card without
                    // unified content does nothing when opened.
                    activity?.navigate(R.id.navigation_animetv_details, Bundle().apply {
                        putString("unified_content_key", key)
                    })
                }
            },
            onFocused = { rememberFocus(it) },
            onLongPress = { card -> confirmRemove(card) },
        )
        binding.animetvMylistRecycler.layoutManager = GridLayoutManager(requireContext(), spanCount())
        binding.animetvMylistRecycler.adapter = adapter

        // Restore only if a card had focus before and the top nav did not already take focus while
        // binding.
        pendingFocusRestore = !topNavFocused && focusedCardId != null

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Collection restarts on every resume, and drop(1) skips the first value of each
                // run; onResume already performs that load.
                WolfSync.changes
                    .drop(1)
                    .collect {
                        // The context check guards against the fragment being detached while the
                        // collector still runs.
                        if (context != null) viewModel.load(AnimeTvKindLabels.strings(requireContext()))
                    }
            }
        }

        observe(viewModel.state) { state ->
            binding.animetvMylistProgress.visibility =
                if (state.loading && state.cards.isEmpty()) View.VISIBLE else View.GONE
            binding.animetvMylistEmpty.visibility =
                if (!state.loading && state.cards.isEmpty()) View.VISIBLE else View.GONE
            binding.animetvMylistRecycler.visibility =
                if (state.cards.isNotEmpty()) View.VISIBLE else View.GONE

            val total = state.cards.size
            binding.animetvMylistSummary.visibility =
                if (total > 0) View.VISIBLE else View.GONE
            // Count plus discoverable long-press hint
            binding.animetvMylistSummary.text = buildList {
                add(resources.getQuantityString(R.plurals.animetv_mylist_count, total, total))
                add(getString(R.string.animetv_mylist_hint))
            }.joinToString("  ·  ")

            adapter.submitList(state.cards) {
                // Focus is not moved while a load is still in progress.
                if (state.loading) return@submitList
                if (Globals.isLayout(Globals.TV)) {
                    if (pendingFocusRestore) {
                        pendingFocusRestore = false
                        restoreFocus(binding, state.cards)
                        return@submitList
                    }
                    // If any view under the root already holds focus, it is left alone; otherwise
                    // the first card is focused.
                    val focusInGrid = binding.root.findFocus() != null
                    if (!focusInGrid) focusCard(binding, 0)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refresh the list whenever the screen is resumed.
        viewModel.load(AnimeTvKindLabels.strings(requireContext()))
    }

    /** Remember the focused watchlist card and its position. */
    private fun rememberFocus(card: AnimeTvCard) {
        focusedCardId = card.id
        // The result is -1 when the state is null or the card is absent, and the previous index is
        // kept.
        val position = viewModel.state.value?.cards?.indexOfFirst { it.id == card.id } ?: -1
        if (position >= 0) focusedIndex = position
    }

    private fun restoreFocus(binding: FragmentAnimetvMylistBinding, cards: List<AnimeTvCard>) {
        if (cards.isEmpty()) {
            focusTab(binding)
            return
        }

        // The id is tried first, then the saved index clamped to the list: if card 5 was removed
        // and 3 cards remain, the id is not found and index 5 is clamped to 2.
        val targetIndex = cards.indexOfFirst { it.id == focusedCardId }
            .takeIf { it >= 0 }
            ?: focusedIndex.coerceIn(0, cards.lastIndex)
        focusCard(binding, targetIndex)
    }

    private fun focusCard(binding: FragmentAnimetvMylistBinding, index: Int) {
        val recycler = binding.animetvMylistRecycler
        val itemCount = recycler.adapter?.itemCount ?: 0
        if (itemCount <= 0) {
            focusTab(binding)
            return
        }

        recycler.scrollToPosition(index)
        // The holder is looked up after the scroll has been laid out; if it is missing or refuses
        // focus, the tab takes focus.
        recycler.post {
            val holder = recycler.findViewHolderForAdapterPosition(index)
            if (holder?.itemView?.requestFocus() != true) {
                focusTab(binding)
            }
        }
    }

    private fun focusTab(binding: FragmentAnimetvMylistBinding) {
        WolfTopNav.focusItem(binding.animetvTopNav, WolfDestination.MyList)
    }

    private fun confirmRemove(card: AnimeTvCard) {
        val ctx = activity ?: return
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(R.string.animetv_mylist_remove_title)
            .setMessage(card.title)
            .setPositiveButton(R.string.animetv_mylist_remove) { _, _ ->
                rememberFocus(card)
                // This is set before removing, so the state that results from removal sends focus
                // near the removed card.
                pendingFocusRestore = true
                viewModel.remove(card, AnimeTvKindLabels.strings(ctx))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
        dialog.setDefaultFocus()
    }

    private fun spanCount(): Int = WolfGrid.spanCount(requireContext())
}
