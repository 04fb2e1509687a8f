package com.elvarex.cloudstream3.contentlayer

import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

/**
 * Result of a unified search: the items for the query plus diagnostics
 * about the providers queried.
 */
data class UnifiedSearchResult(
    val query: String,
    val items: List<UnifiedContent>,
    val diagnostics: SearchDiagnostics,
) {
}
