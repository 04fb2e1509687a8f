package com.elvarex.cloudstream3.ui.animetv

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.edit
import androidx.core.os.ConfigurationCompat
import androidx.preference.PreferenceManager
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.R
import java.util.Locale

/**
 * AnimeTV language policy: records whether a language was chosen, switches the app locale
 * through [select] and applies right-to-left text alignment.
 */
object AnimeTvLanguage {
    const val ENGLISH = "en"
    /**
     * The -u-nu-latn extension asks for Latin digits with Arabic text.
     */
    const val ARABIC = "ar-u-nu-latn"

    private const val PREF_CHOSEN = "animetv_language_chosen"

    private fun prefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /** Has a language ever been committed through [select]? */
    fun isChosen(context: Context): Boolean =
        prefs(context).getBoolean(PREF_CHOSEN, false)

    /** Current locale language is Arabic. */
    fun isArabic(context: Context): Boolean =
        ConfigurationCompat.getLocales(context.resources.configuration).get(0)
            ?.language == "ar"

    /**
     * Commit [tag]: write `locale_key` and mark the commitment. When the language or its
     * `-u-nu-` numbering system changed, the locale is switched and the activity recreated;
     * otherwise nothing else happens.
     *
     * @return true when the activity was recreated by this commitment.
     */
    fun select(activity: Activity, tag: String): Boolean {
        // The tag and chosen flag are written before the comparison, so they persist even when no
        // recreate follows.
        prefs(activity).edit {
            putString(activity.getString(R.string.locale_key), tag)
            putBoolean(PREF_CHOSEN, true)
        }
        val wanted = Locale.forLanguageTag(tag)
        val current = ConfigurationCompat.getLocales(activity.resources.configuration).get(0)
        // Only language and the "nu" numbering type are compared, so a region-only change returns
        // false. A null current locale always counts as changed.
        val sameLocale = current != null &&
            current.language == wanted.language &&
            current.getUnicodeLocaleType("nu") == wanted.getUnicodeLocaleType("nu")
        if (sameLocale) return false
        CommonActivity.setLocale(activity, tag)
        // Both contexts get the tag, so lookups through either one resolve in the new language.
        CommonActivity.setLocale(activity.applicationContext, tag)
        // Recreate comes after setLocale so the recreated views load the new resources.
        activity.recreate()
        return true
    }

    /** True when the active layout direction is right-to-left. */
    fun isRtl(context: Context): Boolean =
        context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /**
     * Recursively switches every start-gravity [TextView] under [root] (buttons and edit
     * fields excluded) that aligns by gravity to view-start alignment. No-op when the layout
     * isn't RTL.
     */
    fun applyRtl(root: View) {
        if (!isRtl(root.context)) return

        fun visit(v: View) {
            if (v is TextView && v !is Button && v !is EditText) {
                // Views with an explicit text alignment are left untouched.
                if (v.textAlignment == View.TEXT_ALIGNMENT_GRAVITY) {
                    // The relative mask keeps START distinct from LEFT. Centered, end and
                    // absolute-left text keep their alignment.
                    if ((v.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.START) {
                        v.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    }
                }
            }
            if (v is ViewGroup) {
                for (i in 0 until v.childCount) visit(v.getChildAt(i))
            }
        }
        visit(root)
    }
}
