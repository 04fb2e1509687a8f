/*
 * Flow collector that, on each progressive search update, overwrites a shared reference with the
 * results for one media kind.
 */
package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.search.ProgressiveSearchUpdate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Keeps the latest search results of the item's media kind. */
internal class SeriesSearchCollector(
    private val found: Ref.ObjectRef<List<UnifiedContent>>,
    private val item: UnifiedContent,
) : FlowCollector<ProgressiveSearchUpdate> {
    override suspend fun emit(value: ProgressiveSearchUpdate) {
        // Each emission replaces the list rather than appending to it. A kind missing from the
        // update gives an empty list.
        found.element = value.result.byKind[item.mediaKind] ?: emptyList()
    }
}
