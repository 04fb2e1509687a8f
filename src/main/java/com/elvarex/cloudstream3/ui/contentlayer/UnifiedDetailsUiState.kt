/*
 * Holds the details screen state, and its defaults describe loading with no details yet.
 */
package com.elvarex.cloudstream3.ui.contentlayer

import com.elvarex.cloudstream3.contentlayer.details.UnifiedDetails

data class UnifiedDetailsUiState(
    val isLoading: Boolean = true,
    val details: UnifiedDetails? = null,
    val message: String = "Loading…",
    val debugText: String? = null
)
