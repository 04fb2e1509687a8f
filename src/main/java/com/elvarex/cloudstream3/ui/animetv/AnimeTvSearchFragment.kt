/*
 * Runs a TV-style search screen. Text typed into the input goes to the view model, and each state
 * it emits is drawn into a poster grid, a progress bar and a message line. Most of the logic
 * manages focus. After a search is submitted in touch-focus mode, the first result gets focus once
 * results arrive. After the view is rebuilt, the last focused card gets focus again. Both steps
 * run inside the submitList commit callback, so they only index into a list the adapter already
 * holds.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.FragmentAnimetvSearchBinding
import com.elvarex.cloudstream3.mvvm.observe
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.ui.contentlayer.UnifiedContentHolder
import com.elvarex.cloudstream3.ui.settings.SettingsFragment.Companion.setSystemBarsPadding
import com.elvarex.cloudstream3.ui.wolf.WolfDestination
import com.elvarex.cloudstream3.ui.wolf.WolfDiscoveryFilter
import com.elvarex.cloudstream3.ui.wolf.WolfGrid
import com.elvarex.cloudstream3.ui.wolf.WolfTopNav
import com.elvarex.cloudstream3.ui.wolf.WolfTouch
import com.elvarex.cloudstream3.utils.UIHelper.hideKeyboard
import com.elvarex.cloudstream3.utils.UIHelper.navigate

class AnimeTvSearchFragment :
    BaseFragment<FragmentAnimetvSearchBinding>(BaseFragment.BindingCreator.Inflate(FragmentAnimetvSearchBinding::inflate)) {

    private val viewModel: AnimeTvSearchViewModel by viewModels()
    override val rebuildOnResize: Boolean = true

    override fun fixLayout(view: View) {
        setSystemBarsPadding(this)
    }

    /**
     * Set only by the editor search action. It is cleared once focus moves to the results or back
     * to the input. LOADING and IDLE leave it set so a later render can try again.
     */
    private var focusResultsWhenReady = false
    /**
     * Adapter position of the card focused most recently. Fragment fields outlive the binding, so
     * this survives a view rebuild. It is cleared when the restore cannot reach that position.
     */
    private var lastFocusedIndex: Int? = null
    /**
     * The query whose results were last scrolled to the top. Later emissions for the same query
     * keep the user's scroll position.
     */
    private var scrolledQuery: String? = null
    /**
     * One-shot flag that restoreResultFocus consumes on the first list commit after binding.
     */
    private var pendingFocusRestore = false

    override fun onBindingCreated(binding: FragmentAnimetvSearchBinding) {
        AnimeTvLanguage.applyRtl(binding.root)

        val adapter = AnimeTvPosterAdapter(
            rowId = "search",
            onOpen = { openDetails(it) },
            onFocused = { card ->
                val list = binding.animetvSearchResults.adapter
                    ?.let { (it as? com.elvarex.cloudstream3.ui.animetv.AnimeTvPosterAdapter)?.currentList }
                val idx = list?.indexOfFirst { it.id == card.id } ?: -1
                if (idx >= 0) lastFocusedIndex = idx
            },
        )
        binding.animetvSearchResults.layoutManager = GridLayoutManager(requireContext(), spanCount())
        binding.animetvSearchResults.adapter = adapter

        // The Boolean returned here stops the input from taking initial focus below.
        val searchFocused = WolfTopNav.bind(
            binding.animetvTopNav,
            WolfDestination.Search,
            contentDown = R.id.animetv_search_input,
        )

        // Seed the field from the retained state. Set before the TextWatcher is attached below
        // so this restore does not re-enter onQueryChanged; skipped when already in sync.
        val input = binding.animetvSearchInput
        val restored = viewModel.state.value?.query.orEmpty()
        if (input.text.toString() != restored) {
            input.setText(restored)
            input.setSelection(restored.length)
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                viewModel.onQueryChanged(s?.toString().orEmpty())
            }
        })
        // Either an IME search action or an Enter key-down counts as a submit. Returning true
        // consumes the event.
        input.setOnEditorActionListener { view, actionId, event ->
            val isSearch = actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event?.action == KeyEvent.ACTION_DOWN)
            if (isSearch) {
                hideKeyboard(this)
                focusResultsWhenReady = WolfTouch.focusInTouchMode
                viewModel.submitNow(view.text?.toString().orEmpty())
                // Runs right away in case the state already holds a final phase. Otherwise render
                // retries it after the next commit.
                focusResultsIfReady()
                true
            } else false
        }

        // Re-engage a restored result focus after returning from a details page (popBack into the cached view).
        pendingFocusRestore = WolfTouch.focusInTouchMode && lastFocusedIndex != null

        observe(viewModel.state) { state -> render(binding, adapter, state) }

        // Posted so the focus request runs after layout.
        if (!pendingFocusRestore && !searchFocused) {
            input.post { input.requestFocus() }
        }
    }

    private fun render(
        binding: FragmentAnimetvSearchBinding,
        adapter: AnimeTvPosterAdapter,
        state: AnimeTvSearchUiState,
    ) {
        val searching = state.phase == AnimeTvSearchPhase.LOADING
        // Uses invisible rather than gone, so the bar keeps its space. It shows while loading or
        // while more results are pending.
        binding.animetvSearchProgress.isInvisible = !(searching || state.morePending)

        // During LOADING the previous cards stay on screen if there are any, so the grid does not
        // blank out while a new search runs.
        val showCards = state.cards.isNotEmpty() && (state.phase == AnimeTvSearchPhase.RESULTS || searching)
        binding.animetvSearchResults.isVisible = showCards

        val message = when (state.phase) {
            AnimeTvSearchPhase.IDLE -> getString(R.string.animetv_search_prompt)
            AnimeTvSearchPhase.EMPTY -> getString(R.string.animetv_search_empty, state.query)
            AnimeTvSearchPhase.NO_SOURCES -> getString(R.string.animetv_search_no_sources)
            AnimeTvSearchPhase.ERROR -> getString(R.string.animetv_search_failed)
            AnimeTvSearchPhase.LOADING, AnimeTvSearchPhase.RESULTS -> null
        }
        binding.animetvSearchMessage.text = message.orEmpty()
        // The message is hidden whenever cards are shown.
        binding.animetvSearchMessage.isVisible = message != null && !showCards

        // Reset scroll to top only for a new query whose result list changed, and only once the
        // submitted list is committed so scrollToPosition applies to the new list.
        val resultsChanged = adapter.currentList != state.cards
        // Example: the first RESULTS for "naruto" has a null scrolledQuery, so the grid scrolls to
        // 0 and records "naruto". Later emissions that append more cards for "naruto" do not
        // scroll again.
        val newSearch = state.phase == AnimeTvSearchPhase.RESULTS && scrolledQuery != state.query
        // Scrolling and focus steps wait for this callback, which runs once the differ has
        // committed the new list.
        adapter.submitList(if (showCards) state.cards else emptyList()) {
            if (resultsChanged && newSearch) {
                scrolledQuery = state.query
                binding.animetvSearchResults.scrollToPosition(0)
            }
            restoreResultFocus(binding)
            focusResultsIfReady()
        }
    }

    private fun restoreResultFocus(binding: FragmentAnimetvSearchBinding) {
        if (!pendingFocusRestore) return
        pendingFocusRestore = false
        val idx = lastFocusedIndex ?: return
        val results = binding.animetvSearchResults
        val count = results.adapter?.itemCount ?: 0
        // Example: with lastFocusedIndex 12 and a new list of 8 items, the index is dropped and
        // the input takes focus instead.
        if (results.isVisible && idx < count) {
            results.scrollToPosition(idx)
            // The view holder only exists after the scroll's layout pass, so the focus request is
            // posted.
            results.post {
                results.findViewHolderForAdapterPosition(idx)?.itemView?.requestFocus()
            }
        } else {
            lastFocusedIndex = null
            binding.animetvSearchInput.requestFocus()
        }
    }

    private fun focusResultsIfReady() {
        if (!focusResultsWhenReady) return
        val binding = binding ?: return
        val results = binding.animetvSearchResults ?: return
        // Empty, error and no-source results hand focus back to the input. LOADING, IDLE and a
        // null state do nothing and wait.
        when (viewModel.state.value?.phase) {
            AnimeTvSearchPhase.EMPTY,
            AnimeTvSearchPhase.ERROR,
            AnimeTvSearchPhase.NO_SOURCES -> {
                focusResultsWhenReady = false
                this.binding?.animetvSearchInput?.requestFocus()
            }
            AnimeTvSearchPhase.RESULTS -> {
                // Keeps the flag set until the grid is visible and has at least one item.
                if (!results.isVisible || (results.adapter?.itemCount ?: 0) == 0) return
                focusResultsWhenReady = false
                results.post {
                    results.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                }
            }
            else -> Unit
        }
    }

    private fun openDetails(card: com.elvarex.cloudstream3.ui.animetv.AnimeTvCard) {
        // Cards the filter rejects, or cards without unified content, are ignored.
        if (!WolfDiscoveryFilter.isAllowed(card)) return
        val content = card.unified ?: return
        // Only the key from UnifiedContentHolder goes into the navigation arguments. The content
        // object itself is not put in the Bundle.
        val key = UnifiedContentHolder.put(content)
        activity?.navigate(R.id.navigation_animetv_details, Bundle().apply {
            putString("unified_content_key", key)
        })
    }

    private fun spanCount(): Int {
        return WolfGrid.spanCount(requireContext())
    }
}
