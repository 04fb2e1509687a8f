package com.elvarex.cloudstream3.contentlayer

import com.elvarex.cloudstream3.contentlayer.model.ContentExternalIds
import com.elvarex.cloudstream3.contentlayer.model.ContentForm
import com.elvarex.cloudstream3.contentlayer.model.ContentMetadata
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles

/** One provider's hit, normalized at the boundary. */
data class ProviderSearchHit(
    val providerId: String,
    val providerName: String,
    /** Provider-local content URL — the hit's identity in UI and continue-watching. */
    val url: String,
    val nativeId: String? = null,
    val mediaKind: MediaKind = MediaKind.Anime,
    val titles: NormalizedTitles,
    val posterUrl: String? = null,
    val year: Int? = null,
    val externalIds: ContentExternalIds = ContentExternalIds(),
    val mediaTypeLabel: String? = null,
    val capabilities: Set<ProviderCapability> = emptySet(),
    val season: Int? = null,
    val seasonWord: Boolean = false,
    /** The provider's artwork + richer description for this hit. EMPTY
     *  when no manifest covers the provider's domain. */
    val metadata: ContentMetadata = ContentMetadata.EMPTY,
    /** Structural form verdict from the manifest's layout claim. Null when
     *  no manifest covers the domain. */
    val form: ContentForm? = null,
)
