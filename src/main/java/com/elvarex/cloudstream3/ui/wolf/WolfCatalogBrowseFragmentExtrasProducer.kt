/*
 * Supplies the creation extras for building a view model.
 */
package com.elvarex.cloudstream3.ui.wolf

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

internal class WolfCatalogBrowseFragmentExtrasProducer(private val extrasProducer: (() -> CreationExtras?)?, private val ownerDelegate: Lazy<ViewModelStoreOwner>) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // The caller's producer wins; otherwise the lazy owner is resolved and its default extras
        // are used if it offers any, else empty extras.
        return extrasProducer?.invoke() ?: (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty;
    }
}
