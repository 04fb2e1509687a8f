/*
 * Immutable snapshot of the catalog landing screen; the defaults describe the initial state, still
 * loading with no lanes, providers or errors.
 */
package com.elvarex.cloudstream3.ui.wolf

data class WolfCatalogLandingState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val lanes: List<WolfLaneUi> = emptyList(),
    val error: Boolean = false,
    val providers: List<String> = emptyList(),
    val failedProviders: List<String> = emptyList(),
    val settingUp: Boolean = false,
    val setupFailed: Boolean = false
)
