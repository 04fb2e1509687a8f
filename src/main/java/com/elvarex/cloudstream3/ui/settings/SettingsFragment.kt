package com.elvarex.cloudstream3.ui.settings

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.annotation.StringRes
import com.elvarex.cloudstream3.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar

/** Holds the layout helpers the screens share. */
class SettingsFragment {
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
