package com.elvarex.cloudstream3.ui.wolf

/** Lanes from the cached snapshot + local continue-watching. */
internal suspend fun WolfCatalogViewModel.continueWatchingLanesFromSnapshot(
    snapshot: WolfCatalogCache.DiskLanding,
): List<WolfLaneUi> =
    withContinueWatching(snapshot.toLanes())
