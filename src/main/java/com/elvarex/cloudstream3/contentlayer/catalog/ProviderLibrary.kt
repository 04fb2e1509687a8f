package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.MediaKind

/**
 * Typed browse facets + a planner for ONE provider.
 */
interface ProviderLibrary {
    /**
     * Should be unique within a LibraryCatalog, where a duplicate id replaces the earlier library
     * on lookup.
     */
    val providerId: String
    val worlds: Set<MediaKind>
    fun facets(world: MediaKind): LibraryFacets
    fun plan(query: CatalogQuery): LibraryPlan

    /**
     * The landing routes for [world]. Default: nothing.
     */
    fun landingRoutes(world: MediaKind): List<Pair<LibraryRoute, CatalogCategory>> = emptyList()
}
