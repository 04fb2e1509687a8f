package com.elvarex.cloudstream3.contentlayer.adapter

import com.elvarex.cloudstream3.contentlayer.ProviderHomeRow
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSection
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSectionPage
import com.elvarex.cloudstream3.contentlayer.catalog.LibraryRoute
import com.elvarex.cloudstream3.contentlayer.sources.common.RegionalListingSource

/**
 * Loads one page of a library route from the regional listing and wraps its hits as a
 * single row of the given [section]. Returns null when the listing has no such page.
 */
internal class LibraryPageLoader(
    private val listing: RegionalListingSource,
    private val route: LibraryRoute,
    private val page: Int,
    private val section: ProviderHomeSection,
    private val provider: MainApiContentProvider,
) {
    suspend operator fun invoke(): ProviderHomeSectionPage? {
        // A missing page makes the loader return null rather than an empty section page.
        val paged = listing.listingPage(route.path, page) ?: return null
        // Hits for which toHit returns null are dropped, so the row may hold fewer items than the
        // listing page.
        val row = ProviderHomeRow(
            route.name,
            paged.items.mapNotNull { response ->
                with(provider) { response.toHit(
                    null,
                    null,
                    route.kind,
                    route.movies,
                    route.section,
                ) }
            },
            false,
        )
        // Paging continues exactly as far as the listing's hasNext says.
        return ProviderHomeSectionPage(
            section,
            page,
            listOf(row),
            paged.hasNext,
        )
    }
}
