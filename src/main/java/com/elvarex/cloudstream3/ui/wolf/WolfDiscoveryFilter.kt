/*
 * Keeps content that ExplicitContentPolicy prohibits out of discovery. A card is rejected if its
 * unified content is prohibited; otherwise it is judged on its own title, year, url and ids.
 */
package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.contentlayer.catalog.ExplicitContentPolicy
import com.elvarex.cloudstream3.contentlayer.model.ContentExternalIds
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.ui.animetv.AnimeTvCard

/** Drops content that the explicit content policy prohibits from discovery results. */
internal object WolfDiscoveryFilter {
    fun isAllowed(content: UnifiedContent): Boolean =
        !ExplicitContentPolicy.isProhibited(content)

    fun isAllowed(card: AnimeTvCard): Boolean {
        card.unified?.let { if (ExplicitContentPolicy.isProhibited(it)) return false }
        // The url is the first non-blank provider url, falling back to legacyUrl. Cards without
        // unified content are checked with empty external ids.
        return !ExplicitContentPolicy.isProhibited(
            title = card.title,
            year = card.year,
            url = card.unified?.providers
                ?.firstOrNull { it.url.isNotBlank() }
                ?.url
                ?: card.legacyUrl,
            ids = card.unified?.externalIds ?: ContentExternalIds()
        )
    }

    fun visible(cards: List<AnimeTvCard>): List<AnimeTvCard> = cards.filter(::isAllowed)
}
