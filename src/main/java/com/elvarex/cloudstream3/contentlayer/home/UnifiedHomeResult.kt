/*
 * Pairs a list of unified content items with one search diagnostics value.
 */
package com.elvarex.cloudstream3.contentlayer.home

import com.elvarex.cloudstream3.contentlayer.SearchDiagnostics
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

data class UnifiedHomeResult(
    val items: List<UnifiedContent>,
    val diagnostics: SearchDiagnostics,
)
