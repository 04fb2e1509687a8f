package com.elvarex.cloudstream3.ui.wolf

import android.content.Context
import android.view.View
import androidx.core.text.BidiFormatter
import androidx.core.text.TextDirectionHeuristicsCompat
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.FragmentWolfAboutBinding
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.ui.settings.SettingsFragment.Companion.setSystemBarsPadding

/**
 * Wolf About page: shows the installed app version.
 */
class WolfAboutFragment : BaseFragment<FragmentWolfAboutBinding>(
    BaseFragment.BindingCreator.Inflate(FragmentWolfAboutBinding::inflate)
) {
    override fun fixLayout(view: View) {
        setSystemBarsPadding()
    }

    override val rebuildOnResize: Boolean = true

    override fun onBindingCreated(binding: FragmentWolfAboutBinding) {
        AnimeTvLanguage.applyRtl(binding.root)

        binding.wolfAboutVersion.text =
            getString(R.string.wolf_about_version, versionName(requireContext()))

        // Layout 2: make the content focusable so it takes focus once laid out
        if (Globals.isLayout(Globals.TV)) {
            binding.wolfAboutContent.run {
                isFocusableInTouchMode = true
                post { requestFocus() }
            }
        }
    }

    companion object {
        /**
         * The installed version name, or empty when it cannot be read;
         * wrapped left-to-right so it keeps its reading order in RTL layouts.
         */
        fun versionName(context: Context): String {
            val raw = try {
                // The int-flags overload is deprecated on newer API levels; the suppression keeps
                // one call for all levels.
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (_: Throwable) {
                null
            }
            // The RTL context is fixed to true, so a left-to-right version such as "1.2.3" is
            // wrapped whatever the device's direction.
            return BidiFormatter.getInstance(true)
                .unicodeWrap(raw.orEmpty(), TextDirectionHeuristicsCompat.LTR)
        }
    }
}
