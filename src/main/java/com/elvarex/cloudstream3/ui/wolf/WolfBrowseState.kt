package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.contentlayer.catalog.CatalogFacets
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogQuery
import com.elvarex.cloudstream3.contentlayer.catalog.RegionalFacets
import com.elvarex.cloudstream3.ui.animetv.AnimeTvCard

/**
 * Everything one browse screen needs to render: the discovery query, the
 * cards, and the load lifecycle.
 *
 * [loading] covers the first page, [loadingMore] a following page, so a
 * next-page load can keep the cards already on screen.
 */
data class WolfBrowseState(
    val query: CatalogQuery? = null,
    val cards: List<AnimeTvCard> = emptyList(),
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val error: Boolean = false,
    val hasNext: Boolean = false,
    val facets: CatalogFacets = CatalogFacets(),
    /** Providers that didn't answer the current query. */
    val failedProviders: List<String> = emptyList(),
    /** Providers whose answer to the current query hasn't arrived yet. */
    val pendingProviders: List<String> = emptyList(),
    /** Regional facets for the region these cards came from, if any. */
    val regional: RegionalFacets? = null,
    /** Background indexer progress as `(done, total)`, or null when not indexing. */
    val indexing: Pair<Int, Int>? = null,
)
