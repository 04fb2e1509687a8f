package com.elvarex.cloudstream3

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.preference.PreferenceManager
import java.util.Locale

/** What every screen shares: the app's language, the current activity, its key listener and toasts. */
object CommonActivity {

    /** The activity on screen (set by MainActivity), or null. */
    var activity: Activity? = null

    /** Sees each key event first, with whether it was already handled; true consumes it. */
    var keyEventListener: ((Pair<KeyEvent?, Boolean>) -> Boolean)? = null

    fun showToast(@StringRes message: Int, duration: Int) {
        val act = activity ?: return
        showToast(act.getString(message), duration)
    }

    fun showToast(message: String, duration: Int) {
        val act = activity ?: return
        act.runOnUiThread { Toast.makeText(act, message, duration).show() }
    }

    /** Applies [languageTag] (a BCP 47 tag such as "ar-u-nu-latn") to [context]'s resources. */
    fun setLocale(context: Context?, languageTag: String?) {
        if (context == null || languageTag.isNullOrBlank()) return
        val locale = Locale.forLanguageTag(languageTag)
        Locale.setDefault(locale)
        val resources = context.resources
        val config = resources.configuration
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    /** Applies the language stored under `locale_key`, if the user chose one. */
    fun updateLocale(context: Context?) {
        context ?: return
        setLocale(
            context,
            PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.locale_key), null)
        )
    }
}
