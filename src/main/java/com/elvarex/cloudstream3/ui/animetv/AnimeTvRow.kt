/*
 * Holds one titled row of cards, optionally shown as a placeholder message.
 */
package com.elvarex.cloudstream3.ui.animetv

data class AnimeTvRow(
    val id: String,
    val title: String,
    val cards: List<AnimeTvCard>,
    val isPlaceholder: Boolean = false,
    val placeholderMessage: String? = null,
)
