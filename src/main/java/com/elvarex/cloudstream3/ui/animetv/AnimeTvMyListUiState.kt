package com.elvarex.cloudstream3.ui.animetv

/**
 * Immutable UI state for the AnimeTV My List screen.
 */
data class AnimeTvMyListUiState(
    val loading: Boolean = true,
    val cards: List<AnimeTvCard> = emptyList(),
)
