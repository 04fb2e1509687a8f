package com.elvarex.cloudstream3.contentlayer.details

/**
 * Diagnostics for one details load: which providers loaded or failed and
 * episode counts before and after merging.
 */
data class UnifiedDetailsDiagnostics(
    val providersLoaded: List<String>,
    val providersFailed: List<String>,
    /**
     * The number of provider-side episode refs collected.
     */
    val rawEpisodeRefs: Int,
    val mergedEpisodeCount: Int,
    val elapsedMs: Long,
)
