package com.elvarex.cloudstream3.utils

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

object AppContextUtils {
    /** Puts focus on one of the dialog's buttons ([buttonFlag]: DialogInterface.BUTTON_*), for the D-pad. */
    fun AlertDialog.setDefaultFocus(buttonFlag: Int = DialogInterface.BUTTON_POSITIVE) {
        val button = getButton(buttonFlag) ?: return
        button.isFocusableInTouchMode = true
        button.requestFocus()
    }

    @JvmName("setDefaultFocusOf")
    fun setDefaultFocus(dialog: AlertDialog, buttonFlag: Int = DialogInterface.BUTTON_POSITIVE) =
        dialog.setDefaultFocus(buttonFlag)
}
