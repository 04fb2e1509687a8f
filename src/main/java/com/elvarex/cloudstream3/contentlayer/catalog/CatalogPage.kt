package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

/**
 * Result of aggregating one page across the active providers.
 *
 * @property pendingProviders providers whose results are still outstanding for this page.
 */
data class CatalogPage(
    val query: CatalogQuery,
    val items: List<UnifiedContent>,
    val hasNext: Boolean,
    val facets: CatalogFacets,
    /** Providers that errored for this page. */
    val failedProviders: List<String>,
    val elapsedMs: Long,
    val pendingProviders: List<String> = emptyList(),
    /** Regional facets for this page, or `null` when not computed. See [RegionalFacets]. */
    val regional: RegionalFacets? = null,
)
