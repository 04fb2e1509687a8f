/*
 * Adapts an untyped owner producer to a ViewModelStoreOwner producer; the cast throws
 * ClassCastException for any other object.
 */
package com.elvarex.cloudstream3.ui.wolf

import androidx.lifecycle.ViewModelStoreOwner

internal class WolfCatalogBrowseFragmentOwnerProducer(private val ownerProducer: () -> Any) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer() as ViewModelStoreOwner;
    }
}
