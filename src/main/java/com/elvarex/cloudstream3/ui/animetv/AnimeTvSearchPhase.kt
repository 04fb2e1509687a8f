/*
 * Enumerates the search phases; a fresh AnimeTvSearchUiState starts in IDLE by default.
 */
package com.elvarex.cloudstream3.ui.animetv

enum class AnimeTvSearchPhase {
    IDLE,
    LOADING,
    RESULTS,
    EMPTY,
    ERROR,
    NO_SOURCES,
}
