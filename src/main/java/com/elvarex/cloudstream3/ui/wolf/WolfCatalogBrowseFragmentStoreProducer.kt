/*
 * Returns the ViewModelStore of a lazily resolved owner.
 */
package com.elvarex.cloudstream3.ui.wolf

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

internal class WolfCatalogBrowseFragmentStoreProducer(private val ownerDelegate: Lazy<ViewModelStoreOwner>) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        // Reading value here forces the lazy owner to resolve on the first call.
        return ownerDelegate.value.viewModelStore;
    }
}
