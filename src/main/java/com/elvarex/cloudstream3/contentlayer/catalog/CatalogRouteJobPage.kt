/*
 * Fetches page 1 of a library route through CatalogService.routePage; a null result is passed
 * straight back to the caller.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSectionPage

internal suspend fun CatalogService.routeJobPage(
    provider: ContentProvider,
    route: LibraryRoute,
): ProviderHomeSectionPage? = routePage(provider, route, 1)
