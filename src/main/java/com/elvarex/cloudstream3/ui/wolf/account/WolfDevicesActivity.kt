/*
 * Shows the account's linked devices with a used-versus-allowed count and lets the user unlink
 * one. onCreate bails out to the signed-out flow before any view is built, then calls reload.
 * reload fetches the list in lifecycleScope and hands it to render, which rebuilds every row from
 * scratch. Each row's unlink button goes through a confirm dialog, then unlink, then either the
 * signed-out flow or another reload.
 */
package com.elvarex.cloudstream3.ui.wolf.account

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.ActivityWolfDevicesBinding
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.wolf.account.WolfAccount
import com.elvarex.cloudstream3.wolf.account.WolfAccountOutcome
import com.elvarex.cloudstream3.wolf.account.WolfLinkedDevice
import kotlinx.coroutines.launch

/** "Your devices": list linked devices, unlink one, see the caps + an "in use" count. */
class WolfDevicesActivity : FragmentActivity() {

    private lateinit var binding: ActivityWolfDevicesBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        CommonActivity.updateLocale(this)
        super.onCreate(savedInstanceState)
        // Returning here before binding is set matters: binding is lateinit, so reload and render
        // must never run for a signed-out user.
        if (!WolfAccount.isSignedIn(this)) {
            WolfAccountActivity.signedOut(this); return
        }
        binding = ActivityWolfDevicesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AnimeTvLanguage.applyRtl(binding.root)

        reload()
    }

    fun reload() {
        lifecycleScope.launch {
            val out = WolfAccount.devices(this@WolfDevicesActivity)
            // Any other outcome is ignored, so the previous list and usage text stay on screen
            // unchanged.
            if (out is WolfAccountOutcome.Devices) {
                render(out.maxDevices, out.devices)
            }
        }
    }

    private fun render(max: Int, devices: List<WolfLinkedDevice>) {
        // The count is the list size and the cap comes from the server result, e.g. two devices
        // with a cap of three gives format arguments (2, 3).
        binding.wolfDevicesUsage.text = getString(R.string.wolf_devices_usage, devices.size, max)
        binding.wolfDevicesEmpty.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE

        // Clearing first keeps repeated reloads after an unlink from stacking duplicate rows.
        binding.wolfDevicesList.removeAllViews()
        devices.forEach { device ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 18, 0, 18)
            }
            val name = TextView(this).apply {
                // Zero width with weight 1 makes the name fill the leftover space, pushing the
                // unlink button to the row's end.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                text = buildString {
                    // With no name, the label comes from the form factor; any value other than
                    // "tv" or "tablet" shows the phone label.
                    append(
                        device.name ?: when (device.formFactor) {
                            "tv" -> getString(R.string.wolf_devices_tv)
                            "tablet" -> getString(R.string.wolf_devices_tablet)
                            else -> getString(R.string.wolf_devices_phone)
                        }
                    )
                    // Marks the device this app is running on, so the user can tell before
                    // unlinking it.
                    if (device.current) append(" · ").append(getString(R.string.wolf_devices_this))
                }
                setTextColor(0xFFF5F5F7.toInt())
                textSize = 17f
            }
            val remove = TextView(this).apply {
                text = getString(R.string.wolf_devices_unlink)
                setTextColor(0xFFE3262E.toInt())
                textSize = 16f
                setPadding(24, 12, 24, 12)
                // Both flags are needed so a D-pad can land on the button and press it.
                isFocusable = true
                isClickable = true
                setOnClickListener { unlink(device) }
            }
            // Adding order matters: the focus step below takes child index 1 as the unlink button;
            // with an empty list getChildAt(0) is null and nothing is focused.
            row.addView(name)
            row.addView(remove)
            binding.wolfDevicesList.addView(row)
        }
        // D-pad/TV: focus the first unlink button so someone can actually reach it.
        (binding.wolfDevicesList.getChildAt(0) as? LinearLayout)
            ?.getChildAt(1)?.requestFocus()
    }

    private fun unlink(device: WolfLinkedDevice) {
        AlertDialog.Builder(this)
            .setMessage(R.string.wolf_devices_unlink_confirm)
            .setPositiveButton(R.string.wolf_devices_unlink) { _, _ ->
                lifecycleScope.launch {
                    WolfAccount.unlink(this@WolfDevicesActivity, device.id)
                    // Sign-in is re-checked after unlinking; if the account is no longer signed
                    // in, the screen goes to the signed-out flow instead of reloading a list it
                    // can no longer fetch.
                    if (!WolfAccount.isSignedIn(this@WolfDevicesActivity)) {
                        WolfAccountActivity.signedOut(this@WolfDevicesActivity)
                    } else reload()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
