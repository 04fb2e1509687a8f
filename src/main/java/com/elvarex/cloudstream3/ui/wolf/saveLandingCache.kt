/*
 * Writes the landing to the disk cache only when no retry will follow, then always saves kind
 * memory.
 */
package com.elvarex.cloudstream3.ui.wolf

import android.app.Application

import com.elvarex.cloudstream3.contentlayer.catalog.CatalogLanding

internal fun WolfCatalogViewModel.saveLandingCache(ctx: Application, landing: CatalogLanding, willRetry: Boolean) {
    if (!willRetry) {
        WolfCatalogCache.save(ctx, landing.toDisk())
    }
    WolfCatalogCache.saveKindMemory(ctx)
}
