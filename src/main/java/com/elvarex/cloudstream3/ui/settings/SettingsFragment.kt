package com.elvarex.cloudstream3.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.annotation.StringRes
import com.elvarex.cloudstream3.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.mihon.presentation.settings.Content

/** The settings destination: the player settings screen. Its companion holds the layout helpers the screens share. */
class SettingsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent { SettingsTheme { SettingsPlayerScreen.Content() } }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = setSystemBarsPadding()

    companion object {
        /** Pads the fragment's view by the system bars, so no content sits under them. */
        fun Fragment.setSystemBarsPadding() {
            val root: View = view ?: return
            ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.updatePadding(left = bars.left, top = bars.top, right = bars.right, bottom = bars.bottom)
                insets
            }
            ViewCompat.requestApplyInsets(root)
        }

        @JvmName("setSystemBarsPaddingOf")
        fun setSystemBarsPadding(fragment: Fragment) = fragment.setSystemBarsPadding()

        /** Titles the screen's settings_toolbar; its navigation icon goes back. */
        fun setUpToolbar(fragment: Fragment, @StringRes title: Int) {
            val toolbar = fragment.view?.findViewById<MaterialToolbar>(R.id.settings_toolbar) ?: return
            toolbar.setTitle(title)
            toolbar.setNavigationOnClickListener { fragment.activity?.onBackPressedDispatcher?.onBackPressed() }
        }

        /** Lets the toolbar scroll away with the content and come back on scrolling up. */
        fun setToolBarScrollFlags(fragment: Fragment) {
            val toolbar = fragment.view?.findViewById<MaterialToolbar>(R.id.settings_toolbar) ?: return
            (toolbar.layoutParams as? AppBarLayout.LayoutParams)?.scrollFlags =
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
        }
    }
}

/** The settings screens' look: the app's dark colours on an opaque surface. */
@Composable
fun SettingsTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(Modifier.fillMaxSize(), content = content)
    }
}
