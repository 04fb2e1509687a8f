package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.contentlayer.catalog.CatalogQuery
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

/**
 * Catalog card backed by a [UnifiedContent], with optional legacy provider data.
 */
data class AnimeTvCard(
    val id: String,
    val title: String,
    val posterUrl: String?,
    val subtitle: String? = null,
    val year: Int? = null,
    val unified: UnifiedContent? = null,
    val legacyUrl: String? = null,
    val legacyApiName: String? = null,
    val isFavorite: Boolean = false,
    val watchProgress: Float? = null,
    val resumeEpisodeId: Int? = null,
    val resumeEpisode: Int? = null,
    val resumeSeason: Int? = null,
    val isContinueWatching: Boolean = false,
    val resumeParentIds: List<Int> = emptyList(),
    val bookmarkIds: List<Int> = emptyList(),
    val isCompleted: Boolean = false,
    val browseQuery: CatalogQuery? = null,
    val browseCount: Int = 0,
    val liveChannelId: String? = null,
)
