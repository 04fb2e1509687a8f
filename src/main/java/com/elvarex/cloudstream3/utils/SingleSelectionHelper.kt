package com.elvarex.cloudstream3.utils

import android.app.Activity
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elvarex.cloudstream3.utils.AppContextUtils.setDefaultFocus
import com.google.android.material.bottomsheet.BottomSheetDialog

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

    /** The same choice as [showDialog] in a bottom sheet: a list titled [name]; a tap chooses and closes. */
    fun showBottomDialog(
        activity: Activity,
        items: List<String>,
        selectedIndex: Int,
        name: String,
        showApply: Boolean,
        dismissCallback: () -> Unit,
        callback: (Int) -> Unit,
    ) {
        val sheet = BottomSheetDialog(activity)
        val list = ListView(activity)
        val title = TextView(activity).apply { text = name; setPadding(40, 32, 40, 16) }
        list.addHeaderView(title, null, false)
        list.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_single_choice, items)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        if (selectedIndex >= 0) list.setItemChecked(selectedIndex + 1, true)
        list.setOnItemClickListener { _, _, position, _ ->
            sheet.dismiss()
            callback(position - 1)
        }
        sheet.setContentView(list)
        sheet.setOnDismissListener { dismissCallback() }
        sheet.show()
    }
}
