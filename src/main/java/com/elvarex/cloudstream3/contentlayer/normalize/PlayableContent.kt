package com.elvarex.cloudstream3.contentlayer.normalize

import com.elvarex.cloudstream3.contentlayer.catalog.ExplicitContentPolicy
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.registry.SourceProfiles

/**
 * Playback / visibility policy for the contributor model.
 *
 * Items that exist only through catalog-evidence providers are never visible
 * or playable.
 */
object PlayableContent {
    /**
     * This is decided by provider id alone, and catalog-evidence refs never count as playable.
     */
    fun canPlay(ref: ProviderContentRef): Boolean = !SourceProfiles.isCatalogEvidence(ref.providerId)

    /** Visible only when a playable source exists and the content isn't prohibited. */
    fun isVisible(content: UnifiedContent): Boolean =
        content.providers.any { canPlay(it) } && !ExplicitContentPolicy.isProhibited(content)

    /**
     * Input order is kept, and content with an empty provider list is never visible.
     */
    fun visible(items: List<UnifiedContent>): List<UnifiedContent> = items.filter { isVisible(it) }
}
