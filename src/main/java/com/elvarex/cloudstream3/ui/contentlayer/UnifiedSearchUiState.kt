package com.elvarex.cloudstream3.ui.contentlayer

import com.elvarex.cloudstream3.contentlayer.SearchDiagnostics
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

/**
 * Immutable snapshot of the unified search UI; the all-defaults instance is the idle state, with
 * nothing loaded and zero counts.
 */
data class UnifiedSearchUiState(
    val loading: Boolean = false,
    val query: String = "",
    val items: List<UnifiedContent> = emptyList(),
    val statusText: String = "",
    val diagnostics: SearchDiagnostics? = null,
    val registeredProviders: List<String> = emptyList(),
    val cloudStreamApiCount: Int = 0,
    val contentLayerRegisteredCount: Int = 0,
    val searchCapableCount: Int = 0,
)
