/*
 * Runs a progressive grouped search for the query, limited to the item's media kind. Each update's
 * matches are written into the shared reference through SeriesSearchCollector.
 */
package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn

private class SeriesExpansion(
    private val query: String,
    private val item: UnifiedContent,
    private val found: Ref.ObjectRef<List<UnifiedContent>>,
) {
    suspend operator fun invoke() {
        // flowOn moves only the upstream search to IO, while emit runs in the caller's context.
        // This returns once the flow completes, with the last update left in found.
        ContentLayerBootstrap.searchService
            .searchGroupedProgressive(query, setOf(item.mediaKind))
            .flowOn(Dispatchers.IO)
            .collect(SeriesSearchCollector(found, item))
    }
}

/** Series expansion's search for one query: [SeriesExpansion]. */
internal suspend fun fetchSeriesGroups(
    query: String,
    item: UnifiedContent,
    found: Ref.ObjectRef<List<UnifiedContent>>,
) = SeriesExpansion(query, item, found)()
