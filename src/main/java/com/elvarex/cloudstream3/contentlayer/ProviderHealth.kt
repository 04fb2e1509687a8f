/*
 * Immutable snapshot of one provider's status: availability, enabled flag, last error, success and
 * failure times, and failure streak.
 */
package com.elvarex.cloudstream3.contentlayer

data class ProviderHealth(
    val providerId: String,
    val available: Boolean,
    val enabled: Boolean,
    val lastError: String? = null,
    val lastSuccessAtMs: Long? = null,
    val lastFailureAtMs: Long? = null,
    val consecutiveFailures: Int = 0,
)
