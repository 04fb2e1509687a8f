/*
 * Fetches page 1 of the walk's route through routePage; the route must be non-null.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.ProviderHomeSectionPage

internal suspend fun CatalogService.fetchRoutePage(
    walk: CatalogService.WalkProgress,
): ProviderHomeSectionPage? = routePage(walk.provider, walk.route!!, 1)
