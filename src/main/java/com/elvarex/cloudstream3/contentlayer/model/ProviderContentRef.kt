/*
 * Points to one item at a provider by URL; native id and season default to null, and capabilities
 * default to an empty set.
 */
package com.elvarex.cloudstream3.contentlayer.model

import com.elvarex.cloudstream3.contentlayer.ProviderCapability

data class ProviderContentRef(
    val providerId: String,
    val providerName: String,
    val url: String,
    val nativeId: String? = null,
    val capabilities: Set<ProviderCapability> = emptySet(),
    val season: Int? = null,
)
