package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.api.Log
import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.contentlayer.details.EpisodeOrder
import com.elvarex.cloudstream3.contentlayer.details.UnifiedDetails
import com.elvarex.cloudstream3.contentlayer.model.UnifiedEpisode
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.elvarex.cloudstream3.wolf.account.WolfSync
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformStore

/**
 * Next-episode engine on top of CloudStream's own stores. There is no
 * bespoke queue. A series' next episode is a **pointer**
 * ([DataStoreHelper.NextUp], keyed by series).
 *
 * The pointer is written when a planned checkpoint is reached. The checkpoint
 * is a [DataStoreHelper.NextPlan], planned once when the episode's details
 * land, and read raw by [onProgress] without any debounce.
 */
object AnimeTvNextUp {
    private const val TAG = "AnimeTV.NextUp"

    /**
     * Plans the next-episode checkpoint for a series once the details have
     * landed. `next` is null at the finale, which terminates the series
     * rather than rotating back to the top. For movies, fewer than two
     * episodes or no playing ids, any existing plan is cleared.
     */
    fun plan(
        loaded: UnifiedDetails,
        episode: UnifiedEpisode,
        seriesId: Int,
        playingIds: List<Int>,
    ) {
        // With fewer than two episodes there is no other episode to point at.
        if (AnimeTvCanonicalIds.isMovie(loaded) || loaded.episodes.size < 2 || playingIds.isEmpty()) {
            DataStoreHelper.setNextPlan(seriesId, null)
            return
        }
        val next = EpisodeOrder.next(loaded.episodes, episode)?.let {
            DataStoreHelper.EpisodeRef(AnimeTvCanonicalIds.episodeId(loaded, it), it.number, it.season)
        }
        // Only membership is checked against these ids, so duplicates are dropped.
        DataStoreHelper.setNextPlan(seriesId, DataStoreHelper.NextPlan(playingIds.distinct(), next))
        Log.i(
            TAG,
            "plan series=$seriesId from=S${episode.season}E${episode.number} next=${next?.let { "S${it.season}E${it.episode}" } ?: "none"}"
        )
    }

    /**
     * Called on every observed progress write. Raw, never debounced.
     *
     * Returns true when the plan path handled the moment; false lets the
     * caller fall back to its own handling. `handedOver` makes every repeat a
     * no-op, so there is one handover per completion.
     */
    fun onProgress(
        parentId: Int?,
        episodeId: Int?,
        position: Long,
        duration: Long,
    ): Boolean {
        // A zero or negative duration would make the completion ratio undefined, so the caller
        // handles it instead.
        if (parentId == null || episodeId == null || duration <= 0) return false
        val completed = AnimeTvResumeSelector.isCompleted(position.toFloat() / duration.toFloat())
        val plan = DataStoreHelper.getNextPlan(parentId) ?: return false
        if (episodeId !in plan.fromEpisodeIds) return false // a stale plan must not steer the viewer
        if (!completed) {
            // A replay re-arms the checkpoint.
            if (plan.handedOver) DataStoreHelper.setNextPlan(parentId, plan.copy(handedOver = false))
            return false
        }
        // Returning true keeps the caller from running its own handling on every repeated
        // completed write after the handover.
        if (plan.handedOver) return true
        val next = plan.next
        if (next == null) {
            // The series finale: no pointer is written and the entry falls
            // out of Continue Watching.
            applySeriesEnd(parentId)
            // Without this flag the finale would clear Continue Watching again on each later
            // progress write.
            DataStoreHelper.setNextPlan(parentId, plan.copy(handedOver = true))
            return true
        }
        // Marked before the pointer is written, so the early return below also leaves the plan
        // handed over and later completed writes stop at the handedOver check.
        DataStoreHelper.setNextPlan(parentId, plan.copy(handedOver = true))

        // An existing pointer from this episode, already matched by the
        // Continue Watching cursor, is not rewritten.
        val existing = DataStoreHelper.getNextUp(parentId)
        // Skipping the rewrite keeps the stored updatedAt and the Continue Watching cursor as they
        // are when the same completion is seen again.
        if (existing != null && existing.episodeId == next.episodeId
            && existing.fromEpisodeId == episodeId
            && DataStoreHelper.getLastWatched(parentId)?.episodeId == next.episodeId
        ) return true

        // The entry carries its trusted write time, falling back to the device clock.
        val updatedAtMs = CloudStreamApp.context?.let { WolfPlatformStore.trustedNow(it) }
            ?: System.currentTimeMillis()
        val nextUp = DataStoreHelper.NextUp(
            episodeId = next.episodeId,
            episode = next.episode,
            season = next.season,
            fromEpisodeId = episodeId,
            updatedAt = updatedAtMs,
        )
        apply(parentId, nextUp)
        Log.i(TAG, "next up series=$parentId S${next.season}E${next.episode}")
        // Sync runs after the local write, so the pointer and cursor are already in place.
        WolfSync.noteNextUp(parentId, nextUp, duration)
        return true
    }

    /**
     * Whether this episode is the series finale: true only for an episode
     * covered by a plan that has no next episode.
     */
    fun isFinale(parentId: Int?, episodeId: Int?): Boolean {
        if (parentId == null || episodeId == null) return false
        val plan = DataStoreHelper.getNextPlan(parentId) ?: return false
        return plan.next == null && episodeId in plan.fromEpisodeIds
    }

    /**
     * The series reached its end: drop it from Continue Watching and clear
     * the pointer so no phantom episode is offered.
     */
    fun applySeriesEnd(parentId: Int) {
        DataStoreHelper.removeLastWatched(parentId)
        DataStoreHelper.setNextUp(parentId, null)
    }

    /** Writes the pointer and moves Continue Watching's cursor to it. */
    fun apply(parentId: Int, nextUp: DataStoreHelper.NextUp) {
        DataStoreHelper.setNextUp(parentId, nextUp)
        DataStoreHelper.setLastWatched(parentId, nextUp.episodeId, nextUp.episode, nextUp.season, false, nextUp.updatedAt)
    }

    /**
     * The pointer to show for a series, if any. A pointer is only meaningful
     * while Continue Watching's cursor is on it and its episode is not yet
     * completed.
     */
    fun current(parentIds: Collection<Int>): DataStoreHelper.NextUp? =
        parentIds.distinct().firstNotNullOfOrNull { parentId ->
            val nextUp = DataStoreHelper.getNextUp(parentId) ?: return@firstNotNullOfOrNull null
            val lastWatched = DataStoreHelper.getLastWatched(parentId) ?: return@firstNotNullOfOrNull null
            val watching = lastWatched.episodeId == nextUp.episodeId
            // A pointer that fails these checks stays stored but is not offered.
            nextUp.takeIf {
                watching && !AnimeTvResumeSelector.isCompleted(AnimeTvResumeSelector.progressOf(nextUp.episodeId))
            }
        }
}
