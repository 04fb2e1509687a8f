/*
 * Fetches the world's catalog landing, asking for a forced refresh only when force is set and
 * attempt is 0.
 */
package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogLanding

internal suspend fun WolfCatalogViewModel.fetchLanding(force: Boolean, attempt: Int): CatalogLanding =
    ContentLayerBootstrap.catalogService.landing(world, forceRefresh = force && attempt == 0)
