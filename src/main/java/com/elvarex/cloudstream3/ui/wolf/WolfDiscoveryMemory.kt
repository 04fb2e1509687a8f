package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.contentlayer.catalog.CatalogQuery
import java.util.Collections

/**
 * Remembers, in memory only, catalog queries that returned no entries.
 * Queries are compared regardless of their page.
 */
internal object WolfDiscoveryMemory {
    /**
     * A synchronized set, so queries can be marked and checked from several threads.
     */
    private val empty = Collections.synchronizedSet(HashSet<String>())

    fun markEmpty(query: CatalogQuery) {
        // The page is set to 1, so an empty result for one page marks every page of that query.
        empty.add(query.copy(page = 1).cacheKey)
    }

    fun isEmpty(query: CatalogQuery): Boolean =
        query.copy(page = 1).cacheKey in empty

    fun clear() = empty.clear()
}
