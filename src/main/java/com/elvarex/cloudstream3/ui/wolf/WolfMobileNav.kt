/*
 * Keeps a bottom bar and a navigation rail in step with a NavController for the app's shell
 * screens. setup gives both views the same styling, sends their clicks to select and reselect, and
 * then runs update for the destination already shown. update chooses which of the two views is
 * visible and which item is checked for a destination. Clicks go through go, which navigates
 * single-top and pops back to Home, while the "more" item opens a bottom sheet listing the
 * remaining destinations. railTablet ensures the rail menu is rebuilt only when the tablet
 * classification changes.
 */
package com.elvarex.cloudstream3.ui.wolf

import android.app.Activity
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigationrail.NavigationRailView
import com.elvarex.api.Log
import com.elvarex.cloudstream3.R

class WolfMobileNav(
    private val activity: Activity,
    private val bottomBar: BottomNavigationView,
    private val rail: NavigationRailView,
    private val navController: NavController,
) {
    companion object {
        private const val TAG = "WolfMobileNav"

        /**
         * Destinations where a nav view may appear; for any other destination, update hides both
         * the bar and the rail.
         */
        private val SHELL_DESTINATIONS = setOf(
            R.id.navigation_animetv_home_experimental,
            R.id.navigation_animetv_details,
            R.id.navigation_animetv_mylist,
            R.id.navigation_animetv_search,
            R.id.navigation_animetv_downloads,
            R.id.navigation_animetv_settings,
            R.id.navigation_wolf_about,
            R.id.navigation_wolf_anime,
            R.id.navigation_wolf_catalog_browse,
            R.id.navigation_wolf_series,
            R.id.navigation_wolf_movies,
            R.id.navigation_wolf_livetv,
            R.id.navigation_wolf_livetv_manage,
            R.id.navigation_wolf_quran,
            R.id.navigation_wolf_quran_reciter,
        )
    }

    /**
     * Smallest width does not change on rotation, so this stays stable when the device turns;
     * 600dp or more counts as a tablet, e.g. a 411dp phone gives false.
     */
    private val isTablet: Boolean
        get() = activity.resources.configuration.smallestScreenWidthDp >= 600

    /**
     * Null until the first inflate, so the first call always builds the menu; afterwards it holds
     * the tablet value the rail menu was last built for.
     */
    private var railTablet: Boolean? = null

    private fun inflateRail() {
        val tablet = isTablet
        // Returning early keeps update, which calls this on every destination change, from
        // clearing and rebuilding the menu each time.
        if (railTablet == tablet) return
        railTablet = tablet
        rail.menu.clear()
        // Tablets get the rail menu; otherwise the rail carries the bottom bar's menu, which is
        // shown when a phone is in landscape.
        rail.inflateMenu(if (tablet) R.menu.wolf_mobile_rail else R.menu.wolf_mobile_nav)
    }

    fun setup() {
        val iconColor = ContextCompat.getColorStateList(activity, R.color.wolf_mobile_nav_item)
        val indicatorColor = ColorStateList.valueOf(0xFF26262E.toInt())

        // Clearing first stops a repeated setup call from appending duplicate items.
        bottomBar.menu.clear()
        bottomBar.inflateMenu(R.menu.wolf_mobile_nav)
        // This also records railTablet, so the update call at the end of setup does not rebuild
        // the rail a second time.
        inflateRail()

        // Same treatment for both navs: solid background and labels capped
        // to one line.
        for (navView in listOf(bottomBar, rail)) {
            navView.setBackgroundColor(0xFF101014.toInt())
            navView.setItemPaddingTop(dp(8))
            navView.setItemPaddingBottom(dp(6))
            navView.setActiveIndicatorLabelPadding(dp(2))
            navView.setItemActiveIndicatorHeight(dp(30))
            navView.setItemTextAppearanceInactive(R.style.WolfMobileNavLabel)
            navView.setItemTextAppearanceActive(R.style.WolfMobileNavLabel_Active)
            navView.setLabelMaxLines(1)
            navView.setItemIconTintList(iconColor)
            navView.setItemTextColor(iconColor)
            navView.setItemActiveIndicatorColor(indicatorColor)
            navView.setItemRippleColor(ColorStateList.valueOf(0x22FFFFFF))
            navView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED)
            // select's return value decides whether the tapped item shows as selected, so "more"
            // and unknown ids leave the previous item checked.
            navView.setOnItemSelectedListener { item -> select(item.itemId) }
            navView.setOnItemReselectedListener { item -> reselect(item.itemId) }
        }

        rail.setMenuGravity(Gravity.CENTER)

        // Let the bottom bar wrap its content height.
        bottomBar.layoutParams = bottomBar.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }

        // Applies visibility and the checked item right away instead of waiting for the next
        // destination change.
        navController.currentDestination?.let { update(it) }
    }

    /**
     * Converts dp to pixels and truncates, e.g. at density 2.75, dp(6) is 16.5, which becomes 16.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    fun update(destination: NavDestination) {
        val inShell = destination.id in SHELL_DESTINATIONS
        inflateRail()
        val tablet = isTablet
        // Tablets count as landscape in either orientation, so they always get the rail; phones
        // use it only when rotated.
        val landscape = tablet || activity.resources.configuration.orientation ==
            android.content.res.Configuration.ORIENTATION_LANDSCAPE
        // Inside the shell exactly one of rail and bar is visible; outside it, neither is.
        rail.visibility = if (inShell && landscape) View.VISIBLE else View.GONE
        bottomBar.visibility = if (inShell && !landscape) View.VISIBLE else View.GONE

        // A destination with no matching item leaves the current check as it was.
        itemFor(destination.id)?.let { check(it) }
    }

    /**
     * Maps a destination to the item that should appear checked, or null for none; sub-screens use
     * their parent's item, e.g. Live TV manage checks "more" on a phone and Live TV on a tablet.
     */
    private fun itemFor(destinationId: Int): Int? {
        return when (destinationId) {
            WolfDestination.Home.navId -> WolfDestination.Home.navId
            WolfDestination.Anime.navId,
            WolfDestination.Series.navId,
            WolfDestination.Movies.navId -> destinationId
            WolfDestination.LiveTv.navId,
            R.id.navigation_wolf_livetv_manage ->
                if (isTablet) WolfDestination.LiveTv.navId else R.id.wolf_mobile_nav_more
            WolfDestination.MyList.navId ->
                if (isTablet) WolfDestination.MyList.navId else R.id.wolf_mobile_nav_more
            WolfDestination.Quran.navId,
            R.id.navigation_wolf_quran_reciter -> R.id.wolf_mobile_nav_more
            WolfDestination.Downloads.navId,
            WolfDestination.Settings.navId,
            R.id.navigation_wolf_about -> R.id.wolf_mobile_nav_more
            else -> null
        }
    }

    private fun check(itemId: Int) {
        for (navView in listOf(bottomBar, rail)) {
            navView.menu.findItem(itemId)?.isChecked = true
        }
    }

    private fun select(itemId: Int): Boolean {
        if (itemId == R.id.wolf_mobile_nav_more) {
            showMore()
            return false
        }
        // Menu item ids are matched directly against navId, so each item id must equal its
        // destination's id.
        val dest = WolfDestination.entries.firstOrNull { it.navId == itemId } ?: return false
        go(dest)
        return true
    }

    private fun reselect(itemId: Int) {
        if (itemId == R.id.wolf_mobile_nav_more) {
            showMore()
            return
        }
        val current = navController.currentDestination
        // Tapping the current screen's item again does nothing; otherwise the stack pops back to
        // that item's destination and keeps it, e.g. leaving a details screen for its tab.
        if (current?.id == itemId) return
        navController.popBackStack(itemId, false)
    }

    fun go(dest: WolfDestination) {
        val current = navController.currentDestination
        if (current?.id == dest.navId) return
        try {
            if (dest == WolfDestination.Home) {
                // Pop back to Home if it is on the back stack; otherwise
                // navigate to it directly.
                if (!navController.popBackStack(dest.navId, false)) {
                    navController.navigate(
                        dest.navId,
                        null,
                        NavOptions.Builder().setLaunchSingleTop(true).build(),
                    )
                }
            } else {
                // Popping to Home but keeping it means switching tabs never stacks tabs on top of
                // each other; Back from any tab lands on Home.
                navController.navigate(
                    dest.navId,
                    null,
                    NavOptions.Builder()
                        .setLaunchSingleTop(true)
                        .setPopUpTo(WolfDestination.Home.navId, false)
                        .build(),
                )
            }
        } catch (e: IllegalArgumentException) {
            // Log navigation failures instead of letting the click crash.
            Log.e(TAG, "Navigation to $dest failed: ${e.message}")
        }
    }

    /**
     * A new sheet and view are built on every tap of "more".
     */
    private fun showMore() {
        val sheet = BottomSheetDialog(activity)
        val view = activity.layoutInflater.inflate(R.layout.wolf_mobile_more_sheet, null)
        val tablet = isTablet
        listOf(
            R.id.wolf_more_quran to WolfDestination.Quran,
            R.id.wolf_more_livetv to WolfDestination.LiveTv,
            R.id.wolf_more_mylist to WolfDestination.MyList,
            R.id.wolf_more_downloads to WolfDestination.Downloads,
            R.id.wolf_more_settings to WolfDestination.Settings,
        ).forEach { (id, dest) ->
            val row = view.findViewById<View>(id)!!
            // Tablets promote Live TV / My List to the rail; phones keep them here.
            row.visibility = if (tablet && (dest == WolfDestination.LiveTv || dest == WolfDestination.MyList)) View.GONE else View.VISIBLE
            row.setOnClickListener {
                // Dismissing before navigating keeps the sheet from staying over the new screen.
                sheet.dismiss()
                go(dest)
            }
        }
        sheet.setContentView(view)
        // Makes the Material sheet container transparent so the inflated layout's own background
        // shows.
        sheet.window?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.setBackgroundColor(0)
        sheet.show()
    }
}
