/*
 * Inflates the browse screen's view binding; a singleton function object whose arguments go
 * straight to the binding's static inflate.
 */
package com.elvarex.cloudstream3.ui.wolf

import android.view.LayoutInflater
import android.view.ViewGroup
import com.elvarex.cloudstream3.databinding.FragmentWolfCatalogBrowseBinding

internal object WolfCatalogBrowseInflater :
    Function3<LayoutInflater, ViewGroup?, Boolean, FragmentWolfCatalogBrowseBinding> {
    override fun invoke(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentWolfCatalogBrowseBinding {
        // With attachToParent true, the inflated root is added to parent.
        return FragmentWolfCatalogBrowseBinding.inflate(inflater, parent, attachToParent);
    }
}
