/*
 * Groups episodes lazily by season through Kotlin's Grouping interface.
 */
package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.contentlayer.model.UnifiedEpisode

/** Groups episodes by their season. */
class SeasonGrouping(
    private val source: Iterable<UnifiedEpisode>,
) : Grouping<UnifiedEpisode, Any?> {
    /**
     * Each Grouping operation, such as eachCount, calls this and walks the source again.
     */
    override fun sourceIterator(): Iterator<UnifiedEpisode> = source.iterator()

    override fun keyOf(element: UnifiedEpisode): Any? = element.season
}
