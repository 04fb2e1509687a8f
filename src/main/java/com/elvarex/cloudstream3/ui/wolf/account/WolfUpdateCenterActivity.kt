/*
 * Shows the installed version and checks the update service once, when the screen opens. The check
 * runs in lifecycleScope and ends in one of three states: an update found, the service
 * unreachable, or already current. The install button is hidden in the last two states, and
 * showUpdate shows it.
 */
package com.elvarex.cloudstream3.ui.wolf.account

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.ActivityWolfUpdateCenterBinding
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.ui.wolf.activation.WolfUpdateActivity
import com.elvarex.cloudstream3.wolf.platform.WolfActivation
import kotlinx.coroutines.launch

/**
 * Update check. Reports the local version, checks for an update on open, and shows a clean
 * offline message when the update service can't be reached.
 */
class WolfUpdateCenterActivity : FragmentActivity() {

    private lateinit var binding: ActivityWolfUpdateCenterBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        CommonActivity.updateLocale(this)
        super.onCreate(savedInstanceState)
        binding = ActivityWolfUpdateCenterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AnimeTvLanguage.applyRtl(binding.root)

        // versionName can be null, in which case an empty string is shown and used as the fallback
        // below.
        val localVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        binding.wolfUpdateCenterCurrent.text =
            getString(R.string.wolf_update_center_current, localVersion)
        binding.wolfUpdateCenterStatus.text = getString(R.string.wolf_update_center_checking)

        // On open, ask the update service whether a newer build exists.
        lifecycleScope.launch {
            val result = WolfActivation.checkForUpdate(this@WolfUpdateCenterActivity)
            val update = result.update
            // Branch order matters: a returned update wins even when reachable is false, and
            // reachability is only checked when no update came back.
            when {
                update != null -> showUpdate(update.versionName, update.required)
                !result.reachable -> {
                    binding.wolfUpdateCenterStatus.text = getString(R.string.wolf_update_center_offline)
                    binding.wolfUpdateCenterInstall.visibility = View.GONE
                }
                else -> {
                    binding.wolfUpdateCenterStatus.text =
                        getString(R.string.wolf_update_center_current_ok) + "\n" +
                            getString(R.string.wolf_update_center_latest, result.latestVersionName ?: localVersion)
                    binding.wolfUpdateCenterInstall.visibility = View.GONE
                }
            }
        }

        binding.wolfUpdateCenterInstall.setOnClickListener {
            startActivity(WolfUpdateActivity.intent(this, null))
        }
    }

    private fun showUpdate(version: String, required: Boolean) {
        // For example, required=true with version "2.1" shows the required line, a newline, then
        // the latest-version line filled with "2.1".
        binding.wolfUpdateCenterStatus.text =
            (if (required) getString(R.string.wolf_update_center_required)
             else getString(R.string.wolf_update_center_available)) +
                "\n" + getString(R.string.wolf_update_center_latest, version)
        binding.wolfUpdateCenterInstall.visibility = View.VISIBLE
    }
}
