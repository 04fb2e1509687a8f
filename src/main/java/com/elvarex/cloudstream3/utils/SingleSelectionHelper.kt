package com.elvarex.cloudstream3.utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.elvarex.cloudstream3.utils.AppContextUtils.setDefaultFocus

object SingleSelectionHelper {
    /**
     * A single-choice dialog titled [name] over [items], [selectedIndex] checked (-1: none).
     * With [showApply] the choice is confirmed by a button; otherwise a tap chooses and closes.
     * [callback] gets the chosen index; [dismissCallback] runs whenever the dialog closes.
     */
    fun showDialog(
        activity: Activity,
        items: List<String>,
        selectedIndex: Int,
        name: String,
        showApply: Boolean,
        dismissCallback: () -> Unit,
        callback: (Int) -> Unit,
    ) {
        var chosen = selectedIndex
        val builder = AlertDialog.Builder(activity)
            .setTitle(name)
            .setOnDismissListener { dismissCallback() }
            .setSingleChoiceItems(items.toTypedArray(), selectedIndex) { dialog, which ->
                chosen = which
                if (!showApply) {
                    dialog.dismiss()
                    callback(which)
                }
            }
        if (showApply) {
            builder.setPositiveButton(android.R.string.ok) { _, _ -> if (chosen >= 0) callback(chosen) }
                .setNegativeButton(android.R.string.cancel, null)
        }
        val dialog = builder.show()
        if (showApply) dialog.setDefaultFocus()
    }
}
