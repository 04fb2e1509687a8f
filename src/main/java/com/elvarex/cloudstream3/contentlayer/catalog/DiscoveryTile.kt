/*
 * Pairs a catalog query with a kind, a key and an optional display title.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

data class DiscoveryTile(
    val kind: DiscoveryKind,
    val key: String,
    val query: CatalogQuery,
    val title: String = "",
)
