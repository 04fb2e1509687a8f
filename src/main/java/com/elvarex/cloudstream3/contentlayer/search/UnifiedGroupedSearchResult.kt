package com.elvarex.cloudstream3.contentlayer.search

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.SearchDiagnostics
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

/**
 * Grouped search result: [byKind] keeps each media kind separate in its own ranking.
 */
data class UnifiedGroupedSearchResult(
    val query: String,
    val byKind: Map<MediaKind, List<UnifiedContent>>,
    val diagnostics: SearchDiagnostics,
) {
    /** Flat view for consumers that want one list (kinds in [kinds] order, deduplicated by id). */
    fun flatten(kinds: Collection<MediaKind>): List<UnifiedContent> =
        kinds.flatMap { byKind[it].orEmpty() }.distinctBy { it.id }
            // Exact title matches come first; everything else keeps its order behind them.
            .let { list ->
                val exact = list.filter { isExactTitle(query, it) }
                // Both filters keep order, so [a, b, c] with only b exact becomes [b, a, c]. A
                // blank query moves nothing.
                val rest = list.filterNot { isExactTitle(query, it) }
                exact + rest
            }

}
