/*
 * Repaints Anime-world catalog tiles on cartoon status changes, except while cartoons are still
 * building and a regional lane is shown.
 */
package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.cartoons.CartoonStatus
import kotlinx.coroutines.flow.FlowCollector

private class CartoonStatusCollector(private val model: WolfCatalogViewModel) : FlowCollector<CartoonStatus> {
    override suspend fun emit(value: CartoonStatus) {
        if (model.world != MediaKind.Anime) return
        val cur = model._state.value
        // A null state counts as having no regional lane.
        val hasRegional = cur?.lanes?.any { it.key.startsWith("regional:") } == true
        if (!value.building || !hasRegional) model.refreshTiles()
    }
}
