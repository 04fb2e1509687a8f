/*
 * Holds one content item's kind, titles and optional metadata, plus its references into providers.
 */
package com.elvarex.cloudstream3.contentlayer.model

import com.elvarex.cloudstream3.contentlayer.MediaKind

/**
 * Only id, mediaKind and titles must be given; every other field defaults to null or empty.
 */
data class UnifiedContent(
    val id: String,
    val mediaKind: MediaKind,
    val titles: NormalizedTitles,
    val posterUrl: String? = null,
    val year: Int? = null,
    val externalIds: ContentExternalIds = ContentExternalIds(),
    val providers: List<ProviderContentRef> = emptyList(),
    val mediaTypeLabel: String? = null,
    val form: ContentForm? = null,
)
