/*
 * Shows unified details for the content key passed in the fragment arguments. The key goes to the
 * view model's load, and every state it emits redraws the progress bar, status, title, poster,
 * providers, plot and episode list. Tapping an episode calls playEpisode with the host activity.
 */
package com.elvarex.cloudstream3.ui.contentlayer

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.FragmentUnifiedDetailsBinding
import com.elvarex.cloudstream3.mvvm.observe
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.ui.settings.SettingsFragment
import com.elvarex.cloudstream3.utils.ImageLoader

class UnifiedDetailsFragment : BaseFragment<FragmentUnifiedDetailsBinding>(
    BaseFragment.BindingCreator.Inflate(FragmentUnifiedDetailsBinding::inflate)
) {
    private val viewModel: UnifiedDetailsViewModel by viewModels()

    override fun fixLayout(view: View) {
        SettingsFragment.setSystemBarsPadding(this)
    }

    override fun onBindingCreated(binding: FragmentUnifiedDetailsBinding, savedInstanceState: Bundle?) {
        SettingsFragment.setUpToolbar(this, R.string.unified_details_experimental)
        SettingsFragment.setToolBarScrollFlags(this)

        val adapter = UnifiedEpisodeAdapter { episode ->
            viewModel.playEpisode(activity, episode)
        }
        binding.unifiedEpisodeRecycler.adapter = adapter

        observe(viewModel.state) { state ->
            binding.unifiedDetailsProgress.visibility = if (state.isLoading) View.VISIBLE else View.GONE
            binding.unifiedDetailsStatus.text = state.message

            // A state without details updates only progress and status, so title, poster and
            // episodes from an earlier state keep their values.
            val details = state.details ?: return@observe
            binding.unifiedDetailsTitle.text = details.titles.display
            ImageLoader.loadImage(binding.unifiedDetailsPoster, details.posterUrl)
            binding.unifiedDetailsProviders.text = "Available from: ${details.providers.joinToString { it.providerName }}"
            // A null or blank plot shows the fixed fallback text instead.
            binding.unifiedDetailsPlot.text = details.plot?.takeIf { it.isNotBlank() } ?: "No description available"
            adapter.submitList(details.episodes)

            // On TV layouts with at least one episode, focus moves to the list, and post defers
            // the request until after this observer returns.
            if (Globals.isLayout(Globals.TV) && details.episodes.isNotEmpty()) {
                binding.unifiedEpisodeRecycler.post {
                    binding.unifiedEpisodeRecycler.requestFocus()
                }
            }
        }

        // With no arguments or no key, load is never called, so nothing is fetched.
        arguments?.getString("unified_content_key")?.let(viewModel::load)
    }
}
