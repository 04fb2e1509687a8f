package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.contentlayer.catalog.CatalogLanding

/** Merge fresh catalog lanes into the shelf the user is already reading. */
internal suspend fun WolfCatalogViewModel.mergeLandingState(
    landing: CatalogLanding,
    willRetry: Boolean,
    shown: List<WolfLaneUi>,
    pending: List<String>,
): WolfCatalogLandingState {
    // Continue-watching is added before merging, so it is merged like any catalog lane.
    val fresh = withContinueWatching(landing.toLanes())
    // Only a final response (no retry pending) may replace what is shown.
    val merged = WolfLaneMerge
        .merge(
            old = shown,
            fresh = fresh,
            refresh = !willRetry,
            // Keep lanes missing from this response while a retry, a failed
            // provider or a pending provider may still deliver them.
            keepMissing = willRetry || landing.failedProviders.isNotEmpty() || pending.isNotEmpty(),
        )
    return WolfCatalogLandingState(
        loading = false,
        refreshing = willRetry,
        lanes = merged,
        providers = landing.providers,
        failedProviders = landing.failedProviders,
    )
}
