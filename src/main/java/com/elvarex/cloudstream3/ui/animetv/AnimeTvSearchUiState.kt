package com.elvarex.cloudstream3.ui.animetv

/**
 * Defaults describe the idle state: empty query, no cards, nothing pending.
 */
data class AnimeTvSearchUiState(
    val query: String = "",
    val phase: AnimeTvSearchPhase = AnimeTvSearchPhase.IDLE,
    val cards: List<AnimeTvCard> = emptyList(),
    /** True while more results may still be added to this list. */
    val morePending: Boolean = false,
)
