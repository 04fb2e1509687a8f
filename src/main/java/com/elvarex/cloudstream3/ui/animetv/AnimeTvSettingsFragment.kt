/*
 * Runs the settings screen for the anime TV layout by tying each settings row to an activity
 * launch, a navigation destination or a single-choice dialog, and by keeping the value summaries
 * beside those rows current. onBindingCreated does all the wiring for each new binding, while
 * onResume re-reads the account state so that coming back from the account screens updates the
 * summary and the Logout and Devices rows. Choices are stored through AnimeTvContentCache,
 * WolfPrayerSettings and AnimeTvLanguage, and each dialog callback re-reads the stored value to
 * redraw its summary. A companion field remembers which row opened a sub-screen so TV focus can
 * land on that row again.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.prayer.PrayerCities
import com.elvarex.cloudstream3.contentlayer.prayer.PrayerCity
import com.elvarex.cloudstream3.databinding.FragmentAnimetvSettingsBinding
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.ui.settings.SettingsFragment.Companion.setSystemBarsPadding
import com.elvarex.cloudstream3.ui.wolf.WolfAboutFragment
import com.elvarex.cloudstream3.ui.wolf.WolfDestination
import com.elvarex.cloudstream3.ui.wolf.WolfTopNav
import com.elvarex.cloudstream3.ui.wolf.WolfTouch
import com.elvarex.cloudstream3.ui.wolf.account.WolfAccountActivity
import com.elvarex.cloudstream3.ui.wolf.account.WolfDevicesActivity
import com.elvarex.cloudstream3.ui.wolf.account.WolfUpdateCenterActivity
import com.elvarex.cloudstream3.ui.wolf.prayer.WolfPrayerSettings
import com.elvarex.cloudstream3.utils.SingleSelectionHelper
import com.elvarex.cloudstream3.utils.UIHelper.navigate
import com.elvarex.cloudstream3.wolf.account.WolfAccount
import com.elvarex.cloudstream3.wolf.account.WolfSync
import kotlinx.coroutines.launch

class AnimeTvSettingsFragment : BaseFragment<FragmentAnimetvSettingsBinding>(
    BaseFragment.BindingCreator.Inflate(FragmentAnimetvSettingsBinding::inflate)
) {

    override val rebuildOnResize = true

    override fun fixLayout(view: View) {
        setSystemBarsPadding()
    }

    override fun onResume() {
        super.onResume()
        // The binding can be null when no view exists, so the summary is only refreshed while a
        // binding is present.
        binding?.let(::updateAccountSummary)
    }

    override fun onBindingCreated(binding: FragmentAnimetvSettingsBinding) {
        AnimeTvLanguage.applyRtl(binding.root)
        updateIntervalSummary(binding)
        updateLanguageSummary(binding)
        updatePrayerCitySummary(binding)

        // The flag returned here is kept for the focus-restore step at the end, which runs only
        // when it is false.
        val gridLayout = WolfTopNav.bind(binding.animetvTopNav, WolfDestination.Settings, R.id.wolf_settings_account)

        // Settings rows are clickable LinearLayouts; clear touch-mode focus on them.
        WolfTouch.clearTouchFocus(binding.root)

        updateAccountSummary(binding)
        // ── Account ──
        binding.wolfSettingsAccount.setOnClickListener {
            startActivity(Intent(requireContext(), WolfAccountActivity::class.java))
        }
        binding.wolfSettingsDevices.setOnClickListener {
            startActivity(Intent(requireContext(), WolfDevicesActivity::class.java))
        }
        binding.wolfSettingsUpdate.setOnClickListener {
            startActivity(Intent(requireContext(), WolfUpdateCenterActivity::class.java))
        }
        binding.wolfSettingsLogout.setOnClickListener {
            // The row is hidden while signed out, but this guard also stops a click from opening
            // the dialog in that state.
            if (!WolfAccount.isSignedIn(requireContext())) return@setOnClickListener
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.wolf_settings_logout_confirm)
                .setPositiveButton(R.string.wolf_settings_logout) { _, _ ->
                    val safeActivity = activity ?: return@setPositiveButton
                    safeActivity.lifecycleScope.launch {
                        // The flush runs while the account is still signed in, and runCatching
                        // makes sure a failed flush cannot stop the logout and sign-out steps that
                        // follow.
                        runCatching { WolfSync.flush(safeActivity) }
                        WolfAccount.logout(safeActivity)
                        WolfAccountActivity.signedOut(safeActivity)
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        // ── App settings ──
        binding.animetvSettingsLanguage.setOnClickListener {
            // codes and labels are parallel lists, so the index the dialog returns picks both;
            // index 0 is Arabic and 1 is English, which is why the initial selection is 0 when
            // Arabic is active.
            val codes = listOf("ar-u-nu-latn", "en")
            val labels = listOf(
                getString(R.string.animetv_language_arabic),
                getString(R.string.animetv_language_english)
            )
            val activity = activity ?: return@setOnClickListener
            SingleSelectionHelper.showDialog(
                activity,
                labels,
                if (AnimeTvLanguage.isArabic(requireContext())) 0 else 1,
                getString(R.string.animetv_settings_language_bilingual),
                false,
                {}
            ) { selected ->
                val act = this@AnimeTvSettingsFragment.activity ?: return@showDialog
                // The summary is redrawn here only when select returns false.
                if (!AnimeTvLanguage.select(act, codes[selected])) {
                    updateLanguageSummary(binding)
                }
            }
        }
        // Prayer-times location.
        binding.wolfSettingsPrayerCity.setOnClickListener {
            // City names come from cityName, so the list follows the current app language.
            val cities = PrayerCities.all
            val currentId = WolfPrayerSettings.getCityId(requireContext())
            val activity = activity ?: return@setOnClickListener
            SingleSelectionHelper.showDialog(
                activity,
                cities.map { cityName(it) },
                cities.indexOfFirst { it.id == currentId }.coerceAtLeast(0),
                getString(R.string.wolf_settings_prayer_city),
                true,
                {}
            ) { selected ->
                WolfPrayerSettings.setCityId(requireContext(), cities[selected].id)
                // The summary is rebuilt from WolfPrayerSettings.city instead of the chosen list
                // entry, so it shows whatever was actually stored.
                updatePrayerCitySummary(binding)
            }
        }
        binding.animetvSettingsRefreshInterval.setOnClickListener {
            val entries = AnimeTvContentCache.RefreshInterval.entries
            val labels = entries.map { getString(it.labelRes) }
            val current = AnimeTvContentCache.getInterval(requireContext())
            val activity = activity ?: return@setOnClickListener
            SingleSelectionHelper.showDialog(
                activity,
                labels,
                entries.indexOf(current).coerceAtLeast(0),
                getString(R.string.animetv_refresh_interval),
                true,
                {}
            ) { selected ->
                AnimeTvContentCache.setInterval(requireContext(), entries[selected])
                updateIntervalSummary(binding)
            }
        }
        binding.animetvSettingsRefreshNow.setOnClickListener {
            // The toast is shown right after the request call returns.
            AnimeTvContentCache.requestForceRefresh(requireContext())
            CommonActivity.showToast(R.string.animetv_refresh_now_done, Toast.LENGTH_SHORT)
        }
        binding.animetvSettingsProviders.setOnClickListener {
            activity?.navigate(R.id.navigation_settings_extensions)
        }
        binding.animetvSettingsAdvanced.setOnClickListener {
            activity?.navigate(R.id.navigation_settings)
        }
        binding.wolfSettingsLiveManage.setOnClickListener {
            // returnTo is set before navigating, so the next binding of this fragment can move
            // focus back to the Live TV row.
            returnTo = RETURN_LIVE
            activity?.navigate(R.id.navigation_wolf_livetv_manage)
        }
        binding.wolfSettingsAbout.setOnClickListener {
            returnTo = RETURN_ABOUT
            activity?.navigate(R.id.navigation_wolf_about)
        }

        binding.animetvSettingsVersion.text =
            getString(R.string.wolf_about_version, WolfAboutFragment.versionName(requireContext()))

        // Return the user to the row they came back from: the About row after
        // opening About, the Live TV row after managing channels, the first row
        // on fresh visits.
        val restoreTo = returnTo
        // The value is read and then cleared at once, so only the first rebuild after About or
        // Live TV restores to that row, and later visits fall back to the Account row.
        returnTo = null
        // Focus restoring runs only on the TV layout and only when the top nav did not report the
        // grid layout.
        if (Globals.isLayout(Globals.TV) && !gridLayout) {
            val returnButton = when (restoreTo) {
                RETURN_ABOUT -> binding.wolfSettingsAbout
                RETURN_LIVE -> binding.wolfSettingsLiveManage
                else -> binding.wolfSettingsAccount
            }
            // post defers the focus request until the view hierarchy is attached and laid out,
            // when requestFocus can succeed.
            returnButton.post {
                // A remembered return row always takes focus, but on a fresh visit the Account row
                // only takes it when nothing in the screen already holds focus.
                if (restoreTo != null || binding.root.findFocus() == null) {
                    returnButton.requestFocus()
                }
            }
        }
    }

    private fun updateLanguageSummary(binding: FragmentAnimetvSettingsBinding) {
        binding.animetvSettingsLanguageValue.setText(
            if (AnimeTvLanguage.isArabic(requireContext())) {
                R.string.animetv_language_arabic
            } else {
                R.string.animetv_language_english
            }
        )
    }

    private fun updateIntervalSummary(binding: FragmentAnimetvSettingsBinding) {
        val interval = AnimeTvContentCache.getInterval(requireContext())
        binding.animetvSettingsRefreshIntervalValue.text = getString(interval.labelRes)
    }

    private fun updatePrayerCitySummary(binding: FragmentAnimetvSettingsBinding) {
        binding.wolfSettingsPrayerCityValue.text =
            cityName(WolfPrayerSettings.city(requireContext()))
    }

    /**
     * The Arabic or English city name is chosen from the current app language each time, so the
     * dialog and summary match the locale.
     */
    private fun cityName(city: PrayerCity): String =
        if (AnimeTvLanguage.isArabic(requireContext())) city.arabicName else city.englishName

    private fun updateAccountSummary(binding: FragmentAnimetvSettingsBinding) {
        val signedIn = WolfAccount.isSignedIn(requireContext())
        val profile = WolfAccount.cachedProfile(requireContext())
        // When signed in but no profile is cached, the signed-out text is shown while the Logout
        // and Devices rows stay visible.
        binding.wolfSettingsAccountSummary.text = if (signedIn && profile != null) {
            getString(R.string.wolf_settings_account_signed_in, profile.email)
        } else {
            getString(R.string.wolf_settings_account_signed_out)
        }
        binding.wolfSettingsLogout.visibility = if (signedIn) View.VISIBLE else View.GONE
        binding.wolfSettingsDevices.visibility = if (signedIn) View.VISIBLE else View.GONE
    }

    companion object {
        private const val RETURN_ABOUT = "about"
        private const val RETURN_LIVE = "live"

        /**
         * Held in the companion, this value outlives a single view or fragment instance, which
         * lets a rebuilt screen know which sub-screen the user came back from.
         */
        private var returnTo: String? = null
    }
}
