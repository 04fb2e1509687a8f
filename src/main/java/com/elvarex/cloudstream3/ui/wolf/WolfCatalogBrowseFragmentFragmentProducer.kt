/*
 * Returns the fragment it was built with, as a no-argument producer function.
 */
package com.elvarex.cloudstream3.ui.wolf

import androidx.fragment.app.Fragment

internal class WolfCatalogBrowseFragmentFragmentProducer(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment {
        return fragment;
    }
}
