package com.elvarex.cloudstream3.ui.wolf.quran

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.ui.wolf.WolfDestination
import com.elvarex.cloudstream3.ui.wolf.WolfTopNav
import com.elvarex.cloudstream3.utils.AppContextUtils

/**
 * Announces the Quran feature once, after an upgrade. A fresh install is only marked as seen
 * and is not shown the announcement.
 */
object QuranWhatsNew {

    private const val PREFS = "wolf_whats_new"
    private const val KEY_SEEN = "seen_quran"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Whether this package has been installed before this run, i.e. it is an upgrade. */
    private fun isUpgrade(context: Context): Boolean = runCatching {
        // If the package info cannot be read, this counts as a fresh install, so the announcement
        // is marked seen and never shown.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // lastUpdateTime moves when the APK is replaced; firstInstallTime does not.
        info.lastUpdateTime > info.firstInstallTime
    }.getOrDefault(false)

    /**
     * Show the announcement if it has not been seen and this is an upgrade. [blocked] lets the
     * caller hold it back while something else is on screen; it then stays unseen for a later call.
     */
    fun maybeShow(fragment: Fragment, blocked: () -> Boolean) {
        val context = fragment.context ?: return
        // Once marked seen, the announcement never shows again.
        if (prefs(context).getBoolean(KEY_SEEN, false)) return

        // A fresh install gets no dialog, but is still marked seen so a later update never
        // announces a feature that was already present at install time.
        if (!isUpgrade(context)) {
            prefs(context).edit { putBoolean(KEY_SEEN, true) }
            return
        }

        // Wait briefly, then show it only if the fragment is still resumed and nothing blocks it.
        fragment.view?.postDelayed({
            // The fragment may have been detached during the delay.
            val activity = fragment.activity ?: return@postDelayed
            // Returning here leaves it unseen. Nothing is rescheduled, so only a later call can
            // show it.
            if (!fragment.isResumed || blocked()) return@postDelayed
            // Re-checked, since another call may have shown it in the meantime.
            if (prefs(activity).getBoolean(KEY_SEEN, false)) return@postDelayed

            // It is marked seen before showing, so dismissing, rotating or closing still counts as
            // seen.
            prefs(activity).edit { putBoolean(KEY_SEEN, true) }
            val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.wolf_whats_new_title)
                .setMessage(
                    activity.getString(R.string.wolf_whats_new_quran) + "\n\n" +
                        activity.getString(R.string.wolf_whats_new_body),
                )
                .setPositiveButton(R.string.wolf_whats_new_open) { _, _ ->
                    WolfTopNav.open(
                        activity,
                        WolfDestination.Home,
                        WolfDestination.Quran,
                    )
                }
                .setNegativeButton(R.string.wolf_whats_new_close, null)
                .show()
            AppContextUtils.setDefaultFocus(dialog, -1)
        }, DELAY_MS)
    }

    /**
     * 1.2 seconds after the call, measured on the fragment's view.
     */
    private const val DELAY_MS = 1_200L
}
