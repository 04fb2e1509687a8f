/*
 * Asks the provider directly for one page of a library route and returns its nullable page
 * unchanged.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSectionPage

internal suspend fun routePageOf(
    provider: ContentProvider,
    route: LibraryRoute,
    page: Int,
): ProviderHomeSectionPage? = provider.libraryPage(route, page)
