/*
 * Repaints catalog tiles on every tick and ignores the emitted value.
 */
package com.elvarex.cloudstream3.ui.wolf

import kotlinx.coroutines.flow.FlowCollector

private class TickCollector(private val model: WolfCatalogViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        model.refreshTiles()
    }
}
