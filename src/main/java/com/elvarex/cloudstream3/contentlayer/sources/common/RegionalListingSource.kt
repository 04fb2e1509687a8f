package com.elvarex.cloudstream3.contentlayer.sources.common

import com.elvarex.cloudstream3.SearchResponse

/**
 * A regional site that can list its own pages and state facts from a
 * title's page.
 */
interface RegionalListingSource {

    /** Declared mapping facts; each field optional. */
    data class StatedFacts(
        val country: String?,
        val year: Int?,
    )

    /** One page of a source-native listing, mapped to card-level results. */
    data class ListingPage(
        val items: List<SearchResponse>,
        /** Whether more pages follow. */
        val hasNext: Boolean,
    )

    /** Browses a source-native listing page into search results. */
    suspend fun listingPage(path: String, page: Int): ListingPage?

    /** Declared mapping facts from a title page; null where none is stated. */
    suspend fun statedFacts(url: String): StatedFacts?
}
