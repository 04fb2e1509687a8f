/*
 * Runs the unified search screen. It wires a search box and a refresh button to
 * UnifiedSearchViewModel and renders that model's state into a progress bar, a status text and the
 * results list. A submitted query hides the keyboard and starts a search. On TV layouts, focus
 * moves from the search box to the results. Tapping a result may open the details screen.
 */
package com.elvarex.cloudstream3.ui.contentlayer

import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.SearchView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.databinding.FragmentUnifiedSearchBinding
import com.elvarex.cloudstream3.mvvm.observe
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.ui.settings.SettingsFragment
import com.elvarex.cloudstream3.ui.wolf.WolfDiscoveryFilter
import com.elvarex.cloudstream3.utils.UIHelper.hideKeyboard
import com.elvarex.cloudstream3.utils.UIHelper.navigate

class UnifiedSearchFragment : BaseFragment<FragmentUnifiedSearchBinding>(
    BaseFragment.BindingCreator.Inflate(FragmentUnifiedSearchBinding::inflate)
) {
    companion object {
        /**
         * Bundle key for the value returned by UnifiedContentHolder.put, read on the details side.
         */
        const val ARG_CONTENT_KEY = "unified_content_key"
    }

    private val viewModel: UnifiedSearchViewModel by viewModels()

    override fun fixLayout(view: View) = SettingsFragment.setSystemBarsPadding(this)

    override fun onBindingCreated(binding: FragmentUnifiedSearchBinding) {
        SettingsFragment.setUpToolbar(this, R.string.unified_search_experimental)
        SettingsFragment.setToolBarScrollFlags(this)

        val adapter = UnifiedSearchAdapter { item ->
            openDetails(item)
        }
        binding.unifiedSearchRecycler.adapter = adapter

        binding.unifiedSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                hideKeyboard(this@UnifiedSearchFragment)
                // A null query reaches the view model as an empty string.
                viewModel.search(query.orEmpty())
                if (Globals.isLayout(Globals.TV)) {
                    binding.unifiedSearchRecycler.requestFocus()
                }
                return true
            }

            // Returning false leaves typing to the default handling, so searches run only on
            // submit.
            override fun onQueryTextChange(newText: String?): Boolean = false
        })
        binding.unifiedSearchView.imeOptions = EditorInfo.IME_ACTION_SEARCH

        binding.unifiedRefreshProviders.setOnClickListener {
            viewModel.refreshProviders()
        }

        // On TV layouts, both controls become focusable in touch mode, and the search box takes
        // the initial focus.
        if (Globals.isLayout(Globals.TV)) {
            binding.unifiedSearchView.isFocusableInTouchMode = true
            binding.unifiedRefreshProviders.isFocusableInTouchMode = true
            binding.unifiedSearchView.requestFocus()
        }

        observe(viewModel.state) { state ->
            binding.unifiedSearchProgress.isVisible = state.isLoading
            // Provider labels, when present, go on a second line joined by " · ". For example,
            // labels A and B give the status text followed by "\nA · B".
            binding.unifiedSearchStatus.text = buildString {
                append(state.statusText)
                if (state.providerLabels.isNotEmpty()) {
                    append('\n')
                    append(state.providerLabels.joinToString(" · "))
                }
            }
            adapter.submitList(state.items)
        }

        // Providers are loaded once when the binding is created, before any query is made.
        viewModel.refreshProviders()
    }

    private fun openDetails(item: UnifiedContent) {
        // Items the filter rejects are ignored without any feedback.
        if (!WolfDiscoveryFilter.isAllowed(item)) return

        // The item stays in UnifiedContentHolder, and only its key travels in the navigation
        // bundle.
        val key = UnifiedContentHolder.put(item)
        activity?.navigate(
            R.id.navigation_animetv_details,
            bundleOf(ARG_CONTENT_KEY to key)
        )
    }
}
