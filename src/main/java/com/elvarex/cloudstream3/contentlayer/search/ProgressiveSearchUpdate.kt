package com.elvarex.cloudstream3.contentlayer.search

/**
 * One incremental emission of a progressive search: everything gathered so far plus
 * [pendingProviders], the providers still in flight. [done] when nothing is pending.
 */
data class ProgressiveSearchUpdate(
    val result: UnifiedGroupedSearchResult,
    val pendingProviders: List<String>,
) {
    /**
     * Derived, not stored: an empty pending list marks the final update.
     */
    val done: Boolean get() = pendingProviders.isEmpty()
}
