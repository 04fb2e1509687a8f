/*
 * Decides whether stored watch positions count as finished or worth resuming, and picks which
 * episode to resume. Progress is position divided by duration, clamped to 0..1, and the completion
 * and resume thresholds are tested against it. The resume picker first looks at episodes recorded
 * under the given parent ids and takes the most recently updated resumable one. Only if none
 * qualify does it try the caller's fallback episodes, ranked by their stored update time. All
 * stored state is read through DataStoreHelper.
 */
package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.ui.result.VideoWatchState
import com.elvarex.cloudstream3.utils.DataStoreHelper

internal object AnimeTvResumeSelector {
    /**
     * Progress at or above 0.95 counts as watched, for example 57 of 60 minutes.
     */
    const val COMPLETE_THRESHOLD = 0.95f
    const val MIN_RESUME_POSITION_MS = 60_000L
    private const val MIN_PROGRESS = 0.02f

    data class ResumePick(
        val episodeId: Int,
        val episode: Int?,
        val season: Int?,
        val progress: Float,
        val updateTimeMs: Long,
        val nextUp: Boolean = false,
    )

    /**
     * A missing or non-positive duration gives 0 instead of dividing by zero, and a position past
     * the duration is clamped to 1.
     */
    fun progressOf(pos: DataStoreHelper.PosDur?): Float {
        if (pos == null || pos.duration <= 0L) return 0f
        return (pos.position.toFloat() / pos.duration).coerceIn(0f, 1f)
    }

    fun progressOf(episodeId: Int?): Float = progressOf(DataStoreHelper.getViewPos(episodeId))

    fun isCompleted(progress: Float): Boolean = progress >= COMPLETE_THRESHOLD

    fun resumablePosition(episodeId: Int?): DataStoreHelper.PosDur? {
        val position = DataStoreHelper.getViewPos(episodeId) ?: return null
        // For example, 90 s into a 100-minute episode is progress 0.015, which is still resumable
        // because it passes the one-minute floor.
        if (!isResumable(progressOf(position), position.position)) return null
        return position
    }

    /**
     * Unlike isResumable, a position of a minute or more does not count here when progress is at
     * most 0.02.
     */
    fun isIncompleteProgress(progress: Float): Boolean =
        progress > MIN_PROGRESS && progress < COMPLETE_THRESHOLD

    // Resumable when not finished and either past the minimum progress or at least a minute in.
    fun isResumable(progress: Float, positionMs: Long): Boolean =
        progress < COMPLETE_THRESHOLD && (progress > MIN_PROGRESS || positionMs >= MIN_RESUME_POSITION_MS)

    /**
     * A movie counts as completed if any provider with a non-blank url maps to a watch id that is
     * at least 95% watched or marked Watched; each distinct id is checked once.
     */
    fun isCompletedMovie(content: UnifiedContent): Boolean {
        if (content.mediaKind != MediaKind.Movie) return false
        return content.providers
            .asSequence()
            .filter { it.url.isNotBlank() }
            .map { AnimeTvCanonicalIds.refSeriesId(content, it) }
            .distinct()
            .any { watchId ->
                isCompleted(progressOf(watchId)) ||
                    DataStoreHelper.getVideoWatchState(watchId) == VideoWatchState.Watched
            }
    }

    /**
     * Returns the resumable episode whose stored position was updated most recently, or null when
     * none qualify.
     */
    fun pickMostRecentIncomplete(
        episodes: List<AnimeTvEpisodeUi>,
    ): AnimeTvEpisodeUi? = episodes
        .filter { isResumable(it.progress, it.positionMs) }
        .maxByOrNull { DataStoreHelper.getViewPosUpdatedAt(it.resultEpisodeId) }

    fun pickMostRecentIncompleteForParent(
        parentId: Int?,
        fallbackEpisodeId: Int?,
        fallbackEpisode: Int?,
        fallbackSeason: Int?,
    ): ResumePick? = pickMostRecentIncompleteForParents(
        parentIds = listOfNotNull(parentId),
        fallbacks = listOf(Triple(fallbackEpisodeId, fallbackEpisode, fallbackSeason)),
    )

    fun pickMostRecentIncompleteForParents(
        parentIds: List<Int>,
        fallbacks: List<Triple<Int?, Int?, Int?>>,
    ): ResumePick? {
        // A resumable parent entry wins outright, and the fallbacks are consulted only when there
        // is none.
        parentIds
            .flatMap { DataStoreHelper.getParentEpisodeWatchRecency(it) }
            .mapNotNull { watch ->
                val pos = resumablePosition(watch.episodeId)
                pos ?: return@mapNotNull null
                ResumePick(
                    episodeId = watch.episodeId,
                    episode = watch.episode,
                    season = watch.season,
                    progress = progressOf(pos),
                    updateTimeMs = watch.updateTimeMs,
                )
            }
            .maxByOrNull { it.updateTimeMs }
            ?.let { return it }

        fallbacks
            .mapNotNull { (episodeId, episode, season) ->
                episodeId ?: return@mapNotNull null
                val pos = resumablePosition(episodeId) ?: return@mapNotNull null
                ResumePick(
                    episodeId = episodeId,
                    episode = episode,
                    season = season,
                    progress = progressOf(pos),
                    updateTimeMs = DataStoreHelper.getViewPosUpdatedAt(episodeId),
                )
            }
            .maxByOrNull { it.updateTimeMs }
            ?.let { return it }

        return null
    }
}
