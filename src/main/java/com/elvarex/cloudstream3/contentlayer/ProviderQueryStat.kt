package com.elvarex.cloudstream3.contentlayer

/** One closed-provider query attempt: timing, result count, success, or failure cause. */
data class ProviderQueryStat(
    val providerId: String,
    val providerName: String,
    val success: Boolean,
    val resultCount: Int,
    val elapsedMs: Long,
    val error: String? = null,
    /** Non-null when the provider wasn't attempted at all. */
    val skippedReason: String? = null,
)
