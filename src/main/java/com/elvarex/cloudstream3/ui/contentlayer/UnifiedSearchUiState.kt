/*
 * Holds one immutable snapshot of unified search screen state, with every field defaulting to an
 * idle, empty search and no diagnostics.
 */
package com.elvarex.cloudstream3.ui.contentlayer

import com.elvarex.cloudstream3.contentlayer.SearchDiagnostics
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

/**
 * As a data class, a new state is usually made with copy(), changing only the named fields.
 */
data class UnifiedSearchUiState(
    val isLoading: Boolean = false,
    val query: String = "",
    val items: List<UnifiedContent> = emptyList(),
    val statusText: String = "",
    val diagnostics: SearchDiagnostics? = null,
    val providerLabels: List<String> = emptyList(),
    val cloudStreamApiCount: Int = 0,
    val registeredCount: Int = 0,
    val searchCapableCount: Int = 0,
)
