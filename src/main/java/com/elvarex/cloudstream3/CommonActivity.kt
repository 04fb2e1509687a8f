package com.elvarex.cloudstream3

import android.content.Context
import androidx.preference.PreferenceManager
import java.util.Locale

/** What every screen shares: the app's language. */
object CommonActivity {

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
