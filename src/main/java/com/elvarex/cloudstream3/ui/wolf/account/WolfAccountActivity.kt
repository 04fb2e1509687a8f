/*
 * Shows the signed-in account's email, status, expiry, remaining days and device usage, and lets
 * the user sign out. onCreate sends a signed-out user to activation, paints the cached profile,
 * then refreshes in a coroutine. After the refresh it repaints from the cache or shows an error,
 * and it then asks for the device list. Sign-out runs through a confirmation dialog, a sync flush
 * and logout, and then restarts the app at activation.
 */
package com.elvarex.cloudstream3.ui.wolf.account

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.ActivityWolfAccountBinding
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.ui.wolf.activation.WolfActivationActivity
import com.elvarex.cloudstream3.wolf.account.WolfAccount
import com.elvarex.cloudstream3.wolf.account.WolfAccountOutcome
import com.elvarex.cloudstream3.wolf.account.WolfSync
import com.elvarex.cloudstream3.wolf.account.WolfUserProfile
import com.elvarex.cloudstream3.wolf.account.accountError
import com.elvarex.cloudstream3.wolf.account.statusLabel
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * WOLF-account page.
 *
 * Paints WolfAccount's cached profile first, then refreshes it and shows
 * the device count.
 */
class WolfAccountActivity : FragmentActivity() {

    companion object {
        /** Session gone — back to activation. */
        fun signedOut(activity: Activity) {
            activity.startActivity(
                Intent(activity, WolfActivationActivity::class.java)
                    .putExtra("wolf_lock_reason", "SIGNED_OUT")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
            // Also closes the calling activity, so callers should return right after this.
            activity.finish()
        }
    }

    private lateinit var binding: ActivityWolfAccountBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        CommonActivity.updateLocale(this)
        super.onCreate(savedInstanceState)
        binding = ActivityWolfAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AnimeTvLanguage.applyRtl(binding.root)

        // Runs after setContentView but before any listener or coroutine is set up; the early
        // return keeps a signed-out user from triggering a refresh.
        if (!WolfAccount.isSignedIn(this)) {
            signedOut(this)
            return
        }

        binding.wolfAccountLogout.setOnClickListener { confirmSignOut() }
        // Trimming drops the leading or trailing space when MANUFACTURER or MODEL is empty, before
        // the app version is appended.
        binding.wolfAccountDeviceValue.text = getString(
            R.string.wolf_activation_device,
            "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
        ) + " · WOLF " + packageManager.getPackageInfo(packageName, 0).versionName

        // Paint the cache first so the screen is never blank.
        WolfAccount.cachedProfile(this)?.let { cached -> show(cached) }
        binding.wolfAccountLogout.requestFocus()

        lifecycleScope.launch {
            // The coroutine belongs to lifecycleScope, so it is cancelled if the activity is
            // destroyed mid-refresh.
            when (val outcome = WolfAccount.refresh(this@WolfAccountActivity)) {
                is WolfAccountOutcome.Active -> {
                    // Repaints from the cache, not from the outcome, and clears any message left
                    // from an earlier error.
                    WolfAccount.cachedProfile(this@WolfAccountActivity)?.let { show(it) }
                    hideError()
                }
                is WolfAccountOutcome.Failed -> showError(outcome.error)
                // Passes the fixed code "OFFLINE" to accountError, the same path as server error
                // codes.
                WolfAccountOutcome.Offline -> {
                    // Keep showing the cache; just say we could not update.
                    showError("OFFLINE")
                }
                else -> Unit
            }

            // Devices — only from the outcome, never from the cache.
            val devices = WolfAccount.devices(this@WolfAccountActivity)
            // Any other outcome leaves the devices row in whatever visibility the layout gives it.
            if (devices is WolfAccountOutcome.Devices) {
                // For example, 2 registered devices with a limit of 3 pass 2 and 3 as the format
                // arguments.
                binding.wolfAccountDevicesValue.text = getString(
                    R.string.wolf_account_devices_used,
                    devices.devices.size,
                    devices.maxDevices,
                )
                binding.wolfAccountDevicesValue.isVisible = true
            }
        }
    }

    /**
     * Each row is its label, ": " and a value. A null expiresAt shows the "never" string, and a
     * null daysRemaining shows the "permanent" string.
     */
    private fun show(profile: WolfUserProfile) {
        binding.wolfAccountEmailValue.text = profile.email
        binding.wolfAccountStatusValue.text =
            getString(R.string.wolf_account_status) + ": " + statusLabel(this, profile.status)
        binding.wolfAccountExpiryValue.text =
            getString(R.string.wolf_account_expiry) + ": " +
                (profile.expiresAt?.let { formatDate(it) }
                    ?: getString(R.string.wolf_account_expiry_never))
        binding.wolfAccountRemainingValue.text =
            getString(R.string.wolf_account_remaining) + ": " +
                (profile.daysRemaining?.let {
                    // The count is used both to pick the plural form and as its argument, so 1
                    // gives the singular wording with "1" filled in.
                    resources.getQuantityString(R.plurals.wolf_account_remaining_days, it, it)
                } ?: getString(R.string.wolf_account_permanent))
    }

    private fun confirmSignOut() {
        AlertDialog.Builder(this)
            .setMessage(R.string.wolf_settings_logout_confirm)
            .setPositiveButton(R.string.wolf_settings_logout) { _, _ ->
                lifecycleScope.launch {
                    // The sync outbox goes out before the session is forgotten;
                    // a failed flush does not block sign-out.
                    runCatching { WolfSync.flush(this@WolfAccountActivity) }
                    // Runs only after the flush attempt has ended; runCatching swallows any
                    // exception from it.
                    WolfAccount.logout(this@WolfAccountActivity)
                    signedOut(this@WolfAccountActivity)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showError(code: String) {
        // accountError turns the code into the message text that is shown.
        binding.wolfAccountMessage.text = accountError(this, code)
        binding.wolfAccountMessage.isVisible = true
    }

    private fun hideError() {
        binding.wolfAccountMessage.isVisible = false
    }

    /**
     * A new formatter is built on each call, with Arabic digits when the app language is Arabic
     * and UK day/month/year order otherwise, using the device's default time zone.
     */
    private fun formatDate(ms: Long): String = SimpleDateFormat(
        "dd/MM/yyyy",
        if (AnimeTvLanguage.isArabic(this)) Locale("ar") else Locale.UK,
    ).format(Date(ms))
}
