package com.elvarex.cloudstream3.ui.wolf

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import com.elvarex.api.Log
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.WolfTopNavBinding
import com.elvarex.cloudstream3.ui.animetv.AnimeTvHomeUiPersistence
import com.elvarex.cloudstream3.ui.settings.Globals

/**
 * Single source of truth for the persistent top tab bar (see WolfTopNavBinding).
 * Every wolf_top_nav include site calls [bind]; tab switching goes through [open].
 */
object WolfTopNav {
    private const val TAG = "WolfTopNav"

    // Tab that should take focus once its fragment binds the bar after a tab switch.
    private var pendingFocus: WolfDestination? = null

    /**
     * Wire one fragment's top-bar include after setContentView.
     * @param current the fragment's own tab
     * @param contentDown optional; when set, every tab's nextFocusDown points here.
     * @param onReselect the selected tab was activated (tap or Enter).
     * @param onLeave called with the destination just before switching away.
     * @return true when a tab switch on the DPAD path asked focus to land on the selected tab.
     */
    fun bind(
        nav: WolfTopNavBinding,
        current: WolfDestination,
        contentDown: Int = View.NO_ID,
        onReselect: (() -> Unit)? = null,
        onLeave: ((WolfDestination) -> Unit)? = null,
    ): Boolean {
        // Only the TV layout gets touch-mode focusability, entry redirection and post-switch
        // focus.
        val tv = Globals.isLayout(Globals.TV)
        for (dest in WolfDestination.entries) {
            // Tabs absent from this include are skipped, so a bar may carry only some
            // destinations.
            val tab = nav.root.findViewById<View>(dest.itemId) ?: continue
            tab.isSelected = dest == current
            // TV-only.
            if (tv) tab.isFocusableInTouchMode = true
            if (contentDown != View.NO_ID) tab.nextFocusDownId = contentDown
            // Focused tabs grow to 1.08x over 120 ms and shrink back to 1.0 on blur.
            tab.setOnFocusChangeListener { v, hasFocus ->
                val scale = if (hasFocus) 1.08f else 1.0f
                v.animate().scaleX(scale).scaleY(scale).setDuration(120).start()
            }
            tab.setOnClickListener {
                // Clicking the current tab never navigates. onLeave runs as beforeNavigate, so it
                // fires only once open passes its guard.
                if (dest == current) onReselect?.invoke()
                else open(findActivity(it.context), current, dest) { onLeave?.invoke(dest) }
            }
        }
        if (tv) enterOnSelectedTab(nav.root, current)
        // DPAD path: after a cross-fragment tab switch, land focus on the new fragment's
        // own selected tab now that the include is bound.
        if (pendingFocus != current) return false
        // Consumed on every layout, so a later bind of the same tab does not grab focus again.
        pendingFocus = null
        if (!tv) return false
        val target = nav.root.findViewById<View>(current.itemId) ?: return false
        // Posted so focus is requested after the current pass instead of mid-bind.
        target.post { target.requestFocus() }
        return true
    }

    /**
     * DPAD entry into the tab strip: whenever focus moves from outside the bar into it,
     * land the focus on the selected tab instead of whatever the framework picks.
     * The observer is registered while the bar is attached to a window.
     */
    private fun enterOnSelectedTab(bar: View, current: WolfDestination) {
        // Redirects only on entry into the bar from an attached outside view; moves within the bar
        // are left alone.
        val listener = ViewTreeObserver.OnGlobalFocusChangeListener { old, new ->
            if (old != null && new != null && old.isAttachedToWindow &&
                isAncestorOf(bar, new) && !isAncestorOf(bar, old)
            ) {
                val tab = bar.findViewById<View>(current.itemId)
                // The identity check stops the redirect from re-requesting focus on the tab that
                // already has it.
                if (tab != null && new !== tab && tab.isShown) tab.requestFocus()
            }
        }
        // Follows attach and detach so the listener lives on whichever observer the window
        // provides.
        bar.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) =
                v.viewTreeObserver.addOnGlobalFocusChangeListener(listener)

            override fun onViewDetachedFromWindow(v: View) =
                v.viewTreeObserver.removeOnGlobalFocusChangeListener(listener)
        })
        // Already attached means the attach callback will not fire for this attachment, so
        // register now.
        if (bar.isAttachedToWindow) bar.viewTreeObserver.addOnGlobalFocusChangeListener(listener)
    }

    private fun isAncestorOf(ancestor: View, view: View?): Boolean {
        var v = view
        while (v != null) {
            if (v === ancestor) return true
            // Stops at a parent that is not a View, such as the view root, and returns false.
            v = v.parent as? View
        }
        return false
    }

    /**
     * Request focus on the given tab; false when the tab is missing or refuses focus.
     */
    fun focusItem(nav: WolfTopNavBinding, dest: WolfDestination): Boolean {
        val tab = nav.root.findViewById<View>(dest.itemId) ?: return false
        return tab.requestFocus()
    }

    /**
     * Unwraps ContextWrapper chains to the hosting Activity; null if the chain holds none.
     */
    private tailrec fun findActivity(context: Context): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> findActivity(context.baseContext)
        else -> null
    }

    /**
     * Navigate to another tab: Home is reached by popping back to it (or navigating to it
     * if it is not on the back stack); other tabs are navigated to on top of Home.
     *
     * [from] (the fragment hosting the bar) guards the switch: nothing happens unless the
     * controller's current destination is that fragment.
     */
    fun open(
        activity: Activity?,
        from: WolfDestination,
        to: WolfDestination,
        beforeNavigate: () -> Unit = {},
    ) {
        val controller = (activity as? FragmentActivity)
            ?.supportFragmentManager?.findFragmentById(R.id.nav_host_fragment)
            ?.let { it as? NavHostFragment }?.navController ?: return
        // Ignores taps from a bar whose fragment is no longer the current destination.
        if (controller.currentDestination?.id != from.navId) return
        beforeNavigate()
        // Set before navigating so the destination fragment's bind sees it.
        pendingFocus = to
        // Between non-Home tabs, point the saved focus at the target tab and drop row/card.
        if (from != WolfDestination.Home && to != WolfDestination.Home) {
            AnimeTvHomeUiPersistence.focusedViewId = to.itemId
            AnimeTvHomeUiPersistence.focusedRowId = null
            AnimeTvHomeUiPersistence.focusedCardId = null
        }
        // Log the real cause if navigation fails.
        try {
            if (to != WolfDestination.Home) {
                controller.navigate(to.navId, null, tabOptions())
            } else if (!controller.popBackStack(WolfDestination.Home.navId, false)) {
                controller.navigate(WolfDestination.Home.navId, null, homeOptions())
            }
        } catch (e: IllegalArgumentException) {
            // Cleared so a later bind does not steal focus for a switch that never happened.
            pendingFocus = null
            Log.e(TAG, "Tab switch to $to failed: ${e.message}")
        }
    }

    /**
     * popUpTo Home, non-inclusive, keeps the stack as Home plus at most one tab.
     */
    private fun tabOptions(): NavOptions =
        NavOptions.Builder()
            .setLaunchSingleTop(true)
            .setPopUpTo(WolfDestination.Home.navId, false)
            .build()

    private fun homeOptions(): NavOptions =
        NavOptions.Builder().setLaunchSingleTop(true).build()
}
