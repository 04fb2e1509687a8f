/*
 * Shows a coming-soon screen for either movies or series, chosen from a fragment argument.
 * onBindingCreated picks the destination, sets the icon, title and message from it, then binds the
 * shared top bar. On TV it posts a focus fallback when that binding reports nothing focused.
 */
package com.elvarex.cloudstream3.ui.wolf

import android.view.View

import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.FragmentWolfPlaceholderBinding
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.ui.settings.SettingsFragment

/**
 * Wolf Movies / Series placeholder: "coming soon" screen with the shared Wolf top bar
 * (D-pad friendly on TV).
 */
class WolfPlaceholderFragment :
    BaseFragment<FragmentWolfPlaceholderBinding>(FragmentWolfPlaceholderBinding::inflate) {

    override val rebuildOnResize: Boolean = true

    companion object {
        /**
         * Argument key read in onBindingCreated; only the exact string "Movies" selects movies.
         */
        const val ARG_DESTINATION = "wolf_destination"
    }

    override fun fixLayout(view: View) {
        SettingsFragment.setSystemBarsPadding(this)
    }

    override fun onBindingCreated(binding: FragmentWolfPlaceholderBinding) {
        AnimeTvLanguage.applyRtl(binding.root)
        // Null arguments, a missing key or any other value, such as "movies", all fall through to
        // Series.
        val destination = when (arguments?.getString(ARG_DESTINATION)) {
            "Movies" -> WolfDestination.Movies
            else -> WolfDestination.Series
        }
        val isMovies = destination == WolfDestination.Movies
        binding.wolfPlaceholderIcon.setImageResource(
            if (isMovies) R.drawable.baseline_theaters_24 else R.drawable.ic_baseline_tv_24
        )
        binding.wolfPlaceholderTitle.setText(if (isMovies) R.string.wolf_nav_movies else R.string.wolf_nav_series)
        binding.wolfPlaceholderMessage.setText(
            if (isMovies) R.string.wolf_movies_coming_soon else R.string.wolf_series_coming_soon
        )
        val initiallyFocused = WolfTopNav.bind(binding.animetvTopNav, destination)
        if (Globals.isLayout(Globals.TV) && !initiallyFocused) {
            // On TV, make sure something in the top bar holds focus once the layout is attached
            binding.root.post {
                // Posted so the check runs after the view is attached; it only moves focus when
                // nothing holds it, keeping focus set in the meantime.
                if (binding.root.findFocus() == null) WolfTopNav.focusItem(binding.animetvTopNav, destination)
            }
        }
    }
}
