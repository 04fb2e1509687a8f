package com.elvarex.cloudstream3.contentlayer.model

import kotlinx.serialization.Serializable

/**
 * Minimal representation of a MainPage section provided by a provider.
 */
@Serializable
data class ProviderSection(
    val providerId: String,
    val key: String,
    val label: String,
    val form: ContentForm? = null
)
