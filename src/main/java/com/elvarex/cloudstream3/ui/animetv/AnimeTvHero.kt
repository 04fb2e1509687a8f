/*
 * Header data for a title: text, optional subtitle, poster URL and card.
 */
package com.elvarex.cloudstream3.ui.animetv

data class AnimeTvHero(
    val title: String,
    val subtitle: String?,
    val posterUrl: String?,
    val card: AnimeTvCard?,
)
