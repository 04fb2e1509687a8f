package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.contentlayer.catalog.CatalogQuery
import com.elvarex.cloudstream3.ui.animetv.AnimeTvCard

/**
 * UI-layer model for a catalog shelf lane.
 */
data class WolfLaneUi(
    val key: String,
    val title: String,
    val query: CatalogQuery,
    val rawTitle: String,
    val items: List<AnimeTvCard>,
    val totalCount: Int,
    val isBrowsable: Boolean,
    val tiles: List<WolfTileUi> = emptyList(),
)
