package com.elvarex.cloudstream3.ui.animetv

import kotlinx.coroutines.flow.FlowCollector

/** Re-patches the upcoming rows each time a value is emitted. */
private class UpcomingCollector(
    private val model: AnimeTvDetailsViewModel,
) : FlowCollector<Int> {
    /**
     * The emitted value is ignored. Every emission triggers a full re-patch of the upcoming rows.
     */
    override suspend fun emit(value: Int) {
        model.patchUpcoming()
    }
}
