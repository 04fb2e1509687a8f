package com.elvarex.cloudstream3.contentlayer

import com.elvarex.cloudstream3.contentlayer.registry.CompatibilityLevel
import com.elvarex.cloudstream3.contentlayer.registry.CompatibilityVerdict

/**
 * Lightweight view of a provider: identity, capabilities, media kinds and compatibility.
 */
data class SyncedProviderInfo(
    val name: String,
    val providerId: String,
    val sourcePlugin: String?,
    val mainUrl: String,
    val capabilities: Set<ProviderCapability>,
    val mediaKinds: Set<MediaKind>,
    val compatibility: CompatibilityVerdict = CompatibilityVerdict(CompatibilityLevel.SUPPORTED, ""),
) {
}
