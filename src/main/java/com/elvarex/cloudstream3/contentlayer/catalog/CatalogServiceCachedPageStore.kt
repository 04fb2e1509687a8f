/*
 * Clears the key's in-flight entry and, when a page loaded, caches it stamped with the current
 * time under cacheMutex.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.ProviderHomeSectionPage
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun CatalogService.storeLoadedPage(
    key: String,
    loaded: ProviderHomeSectionPage?,
) {
    // Cancellation cannot skip removing the in-flight entry.
    withContext(NonCancellable) {
        cacheMutex.withLock {
            inFlight.remove(key)
            if (loaded != null) pageCache[key] = CatalogService.Cached(loaded, timeSource.markNow())
        }
    }
}
