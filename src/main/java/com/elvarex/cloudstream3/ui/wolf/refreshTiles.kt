package com.elvarex.cloudstream3.ui.wolf

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Rebuild lanes off the main thread and publish them only if they changed. */
internal suspend fun WolfCatalogViewModel.refreshTiles(
    current: WolfCatalogLandingState,
    rebuild: suspend () -> List<WolfLaneUi>,
) {
    // The rebuild runs on Default, and the comparison and publish happen back on the caller's
    // context.
    withContext(Dispatchers.Default) { rebuild() }.let { lanes ->
        if (lanes != current.lanes) {
            // A null state stays null; nothing is published.
            _state.value = _state.value?.copy(lanes = lanes)
        }
    }
}
