package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.ui.animetv.AnimeTvRepoBootstrap
import kotlinx.coroutines.flow.FlowCollector

/** Reloads the catalog once the repo bootstrap is ready, if the last load failed without lanes and no load is running. */
private class BootstrapStatusCollector(private val model: WolfCatalogViewModel) : FlowCollector<AnimeTvRepoBootstrap.Status> {
    override suspend fun emit(value: AnimeTvRepoBootstrap.Status) {
        // No state yet means nothing has loaded, so there is nothing to retry.
        val cur = model._state.value ?: return
        if (value == AnimeTvRepoBootstrap.Status.READY && cur.error && cur.lanes.isEmpty()) {
            val j = model.job
            // A still-active job is left to finish rather than started twice.
            if (j == null || !j.isActive) model.load(false)
        }
    }
}
