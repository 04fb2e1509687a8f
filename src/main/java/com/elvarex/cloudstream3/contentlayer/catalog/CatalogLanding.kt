package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.MediaKind

/**
 * Everything the Catalog screen needs in one shot: the lanes, the facet set,
 * diagnostics, and discovery groups.
 */
data class CatalogLanding(
    val world: MediaKind,
    val lanes: List<CatalogLane>,
    val facets: CatalogFacets,
    val providers: List<String>,
    val failedProviders: List<String>,
    val elapsedMs: Long,
    val discovery: List<DiscoveryGroup> = emptyList(),
    /** Provider names whose fetch was not awaited yet. */
    val pendingProviders: List<String> = emptyList(),
)
