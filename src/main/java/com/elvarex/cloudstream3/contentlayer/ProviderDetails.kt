package com.elvarex.cloudstream3.contentlayer

import com.elvarex.cloudstream3.contentlayer.ids.LoadKind
import com.elvarex.cloudstream3.contentlayer.model.ContentExternalIds
import com.elvarex.cloudstream3.contentlayer.model.ContentMetadata
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.ProviderEpisodeRef

/**
 * Normalized provider-side media details.
 */
data class ProviderDetails(
    val ref: ProviderContentRef,
    val mediaKind: MediaKind,
    val titles: NormalizedTitles,
    val posterUrl: String? = null,
    val backgroundPosterUrl: String? = null,
    val year: Int? = null,
    val plot: String? = null,
    val tags: List<String> = emptyList(),
    val externalIds: ContentExternalIds = ContentExternalIds(),
    val episodes: List<ProviderEpisodeRef> = emptyList(),
    val mediaTypeLabel: String? = null,
    val loadKind: LoadKind? = null,
    val metadata: ContentMetadata = ContentMetadata.EMPTY,
)
