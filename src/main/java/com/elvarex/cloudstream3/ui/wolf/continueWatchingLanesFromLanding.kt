/*
 * Converts a fetched catalog landing to lanes and adds continue-watching through
 * withContinueWatching.
 */
package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.contentlayer.catalog.CatalogLanding

/** Lanes from catalog + local continue-watching. */
internal suspend fun WolfCatalogViewModel.continueWatchingLanesFromLanding(
    landing: CatalogLanding,
): List<WolfLaneUi> {
    return withContinueWatching(landing.toLanes())
}
