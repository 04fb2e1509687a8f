package com.elvarex.cloudstream3.contentlayer.model

/**
 * Identifies a provider by its id and display name.
 */
data class ProviderId(val id: String, val displayName: String)
