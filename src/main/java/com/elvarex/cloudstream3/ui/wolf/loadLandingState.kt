package com.elvarex.cloudstream3.ui.wolf

/**
 * Instant first paint from the disk snapshot; still retrying unless the
 * snapshot is fresh.
 */
internal suspend fun WolfCatalogViewModel.loadLandingState(fresh: Boolean, snapshot: WolfCatalogCache.DiskLanding): WolfCatalogLandingState =
    WolfCatalogLandingState(
        loading = false,
        refreshing = !fresh,
        lanes = withContinueWatching(snapshot.toLanes()),
        providers = snapshot.providers,
    )
