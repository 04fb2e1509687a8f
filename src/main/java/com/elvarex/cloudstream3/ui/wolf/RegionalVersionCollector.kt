package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.contentlayer.MediaKind
import kotlinx.coroutines.flow.FlowCollector

/** Repaints tiles as regional progress bumps its version. Skips while regional data is building and a regional lane is shown. */
private class RegionalVersionCollector(private val model: WolfCatalogViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Anime worlds repaint from CartoonStatusCollector instead.
        if (model.world == MediaKind.Anime) return
        val s = WolfRegional.currentStatus()
        val building = s.building
        val cur = model._state.value
        val hasRegional = cur?.lanes?.any { it.key.startsWith("regional:") } == true
        // Repaints unless data is still building and a regional lane is already shown.
        if (!building || !hasRegional) model.refreshTiles()
    }
}
