/*
 * Loads this world's cached landing snapshot through WolfCatalogCache; the result may be null.
 */
package com.elvarex.cloudstream3.ui.wolf

import android.app.Application

internal fun WolfCatalogViewModel.loadSnapshot(ctx: Application): WolfCatalogCache.DiskLanding? = WolfCatalogCache.load(ctx, world)
