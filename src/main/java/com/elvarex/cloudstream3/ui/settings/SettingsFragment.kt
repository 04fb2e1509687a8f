package com.elvarex.cloudstream3.ui.settings

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment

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
    }
}
