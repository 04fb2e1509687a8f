/*
 * Routes an episode chosen on the details screen to playback, passing the loaded details, known id
 * and chosen provider straight to AnimeTvPlaybackHelper.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.app.Activity
import com.elvarex.cloudstream3.contentlayer.details.UnifiedDetails
import com.elvarex.cloudstream3.contentlayer.model.UnifiedEpisode

/** Plays the selected episode through [AnimeTvPlaybackHelper]. */
private suspend fun playEpisodeJob(
    activity: Activity,
    loaded: UnifiedDetails,
    selected: UnifiedEpisode,
    knownId: Int?,
    selectedProviderId: String?,
) {
    AnimeTvPlaybackHelper.playEpisode(activity, loaded, selected, knownId, selectedProviderId)
}

/** Where the details screen sends an episode it plays: [playEpisodeJob]. */
internal object AnimeTvDetailRouter {
    suspend fun routeEpisode(
        activity: Activity?,
        loaded: UnifiedDetails,
        selected: UnifiedEpisode,
        knownId: Int?,
        selectedProviderId: String?,
    ) {
        // With a null activity the episode is not played and nothing is reported. All other
        // arguments pass through unchanged.
        playEpisodeJob(activity ?: return, loaded, selected, knownId, selectedProviderId)
    }
}
