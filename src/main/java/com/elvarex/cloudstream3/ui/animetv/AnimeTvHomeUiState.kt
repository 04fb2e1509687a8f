/*
 * TV home screen state; its defaults describe an initial load with no hero or rows.
 */
package com.elvarex.cloudstream3.ui.animetv

data class AnimeTvHomeUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val hero: AnimeTvHero? = null,
    val rows: List<AnimeTvRow> = emptyList(),
    val statusText: String = "",
)
