/*
 * Shows a Compose settings screen for subtitle text size and colour, stored in the default shared
 * preferences under keys built from prefix. A subclass that overrides prefix and title, as the
 * cast variant does, gets its own keys and heading on the same screen. The screen object is
 * created with the fragment and rendered only when onCreateView hosts it in a ComposeView. push
 * lays the fragment over the activity's content and puts it on the back stack. onDestroy hides the
 * system bars again when the hide flag that push stored in the arguments is true.
 */
package com.elvarex.cloudstream3.ui.subtitles

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.os.bundleOf
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.ui.settings.SettingsTheme
import com.elvarex.cloudstream4.setting
import com.mihon.presentation.settings.Content
import com.mihon.presentation.settings.Preference
import com.mihon.presentation.settings.SearchableSettings
import kotlinx.collections.immutable.persistentListOf

/** The subtitles' style for the in-app player: text size and colour, kept in the app's settings. */
open class SubtitlesFragment : Fragment() {
    /** The settings keys' prefix: the in-app player's subtitles or the cast ones. */
    protected open val prefix = "subtitles"

    @StringRes
    protected open val title = R.string.player_subtitles_settings

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent { SettingsTheme { screen.Content() } }
        }

    private val screen = object : SearchableSettings {
        @Composable
        override fun getTitleRes(): String = stringResource(title)

        @Composable
        override fun getPreferences(): List<Preference> {
            val context = LocalContext.current
            // remember keyed on context keeps one SharedPreferences lookup across recompositions;
            // each pref below is likewise remembered per prefs instance.
            val prefs = remember(context) { PreferenceManager.getDefaultSharedPreferences(context) }
            return persistentListOf(
                Preference.PreferenceItem.ListPreference(
                    pref = remember(prefs) { prefs.setting("${prefix}_text_size", 20) },
                    entries = listOf(16, 20, 24, 28).associateWith { "$it sp" },
                    title = stringResource(R.string.subtitles_text_size),
                ),
                Preference.PreferenceItem.ListPreference(
                    pref = remember(prefs) { prefs.setting("${prefix}_text_color", WHITE) },
                    entries = mapOf(
                        WHITE to stringResource(R.string.subtitles_color_white),
                        YELLOW to stringResource(R.string.subtitles_color_yellow),
                    ),
                    title = stringResource(R.string.subtitles_text_color),
                ),
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Opened over a full-screen player: hide the system bars again when closing.
        if (arguments?.getBoolean(ARG_HIDE) == true) activity?.window?.let { window ->
            WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    companion object {
        private const val ARG_HIDE = "hide"
        /**
         * ARGB ints that serve both as the colour values stored in preferences and as the keys of
         * the colour list.
         */
        private const val WHITE = 0xFFFFFFFF.toInt()
        private const val YELLOW = 0xFFFFFF00.toInt()

        /** Opens the screen over [activity]'s content; Back closes it. */
        fun push(activity: Activity?, hide: Boolean) = push(activity, hide, SubtitlesFragment())

        internal fun push(activity: Activity?, hide: Boolean, fragment: Fragment) {
            // Only a FragmentActivity has the support fragment manager, so any other activity, or
            // null, opens nothing. The arguments are set before the commit so that onDestroy can
            // read the hide flag later.
            val host = activity as? FragmentActivity ?: return
            fragment.arguments = bundleOf(ARG_HIDE to hide)
            host.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment)
                // Primary, so Back pops it before the navigation host's own stack.
                .setPrimaryNavigationFragment(fragment)
                .addToBackStack(null)
                .commit()
        }
    }
}
