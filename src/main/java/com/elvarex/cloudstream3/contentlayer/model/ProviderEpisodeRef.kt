/*
 * Immutable record tying one provider's identity to an episode's data string, with optional
 * episode details and capabilities.
 */
package com.elvarex.cloudstream3.contentlayer.model

import com.elvarex.cloudstream3.contentlayer.ProviderCapability

/**
 * Only providerId, providerName and data are required; the rest default to null, an empty set, or
 * 0.
 */
data class ProviderEpisodeRef(
    val providerId: String,
    val providerName: String,
    val data: String,
    val url: String? = null,
    val episode: Int? = null,
    val season: Int? = null,
    val name: String? = null,
    val capabilities: Set<ProviderCapability> = emptySet(),
    val dubStatusId: Int = 0,
)
