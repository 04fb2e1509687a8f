/*
 * Helpers for the UI: navigating through the activity's nav host fragment, closing the soft
 * keyboard, and reading a colour from the theme.
 */
package com.elvarex.cloudstream3.utils

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.inputmethod.InputMethodManager
import androidx.annotation.AttrRes
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.elvarex.cloudstream3.R

object UIHelper {
    /** Navigates the activity's nav host to [navigation] (a destination or an action id). */
    fun Activity.navigate(@IdRes navigation: Int, arguments: Bundle? = null) {
        // Does nothing when the activity is not a FragmentActivity or has no NavHostFragment under
        // R.id.nav_host_fragment.
        val host = (this as? FragmentActivity)?.supportFragmentManager
            ?.findFragmentById(R.id.nav_host_fragment) as? NavHostFragment ?: return
        host.navController.navigate(navigation, arguments)
    }

    /**
     * A form callable from Java that also takes a null activity, in which case nothing happens.
     */
    @JvmName("navigateFrom")
    fun navigate(activity: Activity?, @IdRes navigation: Int, arguments: Bundle? = null) {
        activity?.navigate(navigation, arguments)
    }

    /** Closes the soft keyboard over the fragment's view. */
    fun hideKeyboard(fragment: Fragment) {
        // A fragment with no view has no window whose keyboard could be closed.
        val view = fragment.view ?: return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** The colour the theme gives [attr]. */
    fun colorFromAttribute(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        // Passing true resolves references, so data holds the final colour. The returned flag is
        // not checked, so an attribute the theme lacks yields TypedValue's default data.
        context.theme.resolveAttribute(attr, value, true)
        return value.data
    }
}
