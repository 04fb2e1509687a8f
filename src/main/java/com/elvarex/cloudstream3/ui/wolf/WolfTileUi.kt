/*
 * Bundles one tab's key, shown label and raw title with the catalog query it runs.
 */
package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.contentlayer.catalog.CatalogQuery

data class WolfTileUi(
    val key: String,
    val title: String,        // shown tab label
    val query: CatalogQuery,
    val rawTitle: String,
)
