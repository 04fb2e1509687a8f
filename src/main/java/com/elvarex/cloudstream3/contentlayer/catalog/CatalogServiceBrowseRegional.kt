/*
 * Runs a regional catalog's browse for the given query on the IO dispatcher, returning its page
 * unchanged.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.regional.RegionalCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CatalogService.browseRegional(catalog: RegionalCatalog, query: CatalogQuery): CatalogPage {
    return withContext(Dispatchers.IO) { catalog.browse(query) }
}
