/*
 * Holds per-provider stats, hit counts and elapsed time for one unified search.
 */
package com.elvarex.cloudstream3.contentlayer

data class SearchDiagnostics(
    val providersQueried: List<ProviderQueryStat>,
    val rawHitCount: Int,
    val mergedCount: Int,
    val duplicateGroups: Int,
    val elapsedMs: Long,
)
