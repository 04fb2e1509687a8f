/*
 * Builds continue-watching cards from stored resume entries. build groups the entries by canonical
 * series id, optionally keeping only one media kind. For each series, pickCanonicalResume chooses
 * the most recently updated resumable episode or next-up episode. resumeCard turns that choice
 * into a card. The cards are then sorted newest first, merged by title id in collapseTitles,
 * passed through the discovery visibility filter and capped at LIMIT; stored positions and
 * timestamps are read from DataStoreHelper during each pick.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.content.Context

import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ids.ContentIds
import com.elvarex.cloudstream3.contentlayer.model.ContentForm
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.ui.wolf.WolfDiscoveryFilter
import com.elvarex.cloudstream3.ui.wolf.WolfRegional
import com.elvarex.cloudstream3.utils.DataStoreHelper

/** Continue-watching cards, optionally limited to a single media kind. */
object AnimeTvContinueWatching {
    /**
     * Floor for displayed progress so a barely started item still shows a bar; for example 0.005
     * becomes 0.02.
     */
    private const val MIN_VISIBLE_PROGRESS = 0.02f

    /**
     * Applied last, after collapsing and visibility filtering, so up to 20 cards are returned.
     */
    const val LIMIT = 20

    fun build(
        ctx: Context,
        resume: List<DataStoreHelper.ResumeWatchingResult>,
        favoriteIds: Set<Int>,
        favoriteUrls: Set<String>,
        world: MediaKind? = null,
    ): List<AnimeTvCard> {
        // Pairs each card with its pick's update time so the sort can run after all cards are
        // built.
        data class PendingResume(
            val card: AnimeTvCard,
            val updateTimeMs: Long,
        )

        // Insertion order is kept, so series with equal update times stay in first-seen order
        // after the stable sort below.
        val grouped = LinkedHashMap<Int, MutableList<DataStoreHelper.ResumeWatchingResult>>()
        val worldBySeries = HashMap<Int, MediaKind>()
        for (rw in resume) {
            /**
             * Entries without a url never reach a group.
             */
            if (rw.url.isBlank()) continue
            val rwKind = AnimeTvKindLabels.kindOf(rw.url, rw.type)
            /**
             * A null world lets every kind through.
             */
            if (world != null && rwKind != world) continue
            val seriesId = AnimeTvCanonicalIds.seriesId(rw.url, rw.apiName)
            grouped.getOrPut(seriesId) { mutableListOf() }.add(rw)
            /**
             * The kind of the first entry seen for a series is the one used for its label.
             */
            worldBySeries.putIfAbsent(seriesId, rwKind)
        }

        val labels = AnimeTvKindLabels.strings(ctx)
        val pending = grouped.mapNotNull { (seriesId, group) ->
            val pick = pickCanonicalResume(seriesId, group) ?: return@mapNotNull null
            // This first entry supplies the name, poster, url and type for the whole series.
            val rw = group.firstOrNull { it.url.isNotBlank() } ?: group.first()
            val rwKind = worldBySeries[seriesId] ?: MediaKind.Companion.fromTvType(rw.type)
            // Progress is null for a next-up pick that has zero progress; otherwise it is raised
            // to at least MIN_VISIBLE_PROGRESS. The parent ids of every entry in the group travel
            // with the card.
            PendingResume(
                updateTimeMs = pick.updateTimeMs,
                card =
                    resumeCard(
                        ctx,
                    rw,
                    favoriteIds,
                    favoriteUrls,
                    subtitle =
                        if (WolfRegional.isPlay(rw.url)) {
                            // Regional play urls get the play label instead of a season or episode
                            // label.
                            labels.get(R.string.wolf_kind_play)
                        } else {
                            // The kind is named only in the mixed list; a list already limited to
                            // one kind omits it.
                            AnimeTvKindLabels.resumeLabel(
                                rwKind,
                                AnimeTvKindLabels.isFilm(rwKind, rw.type),
                                pick.season,
                                pick.episode,
                                showKind = world == null,
                                s = labels,
                            )
                        },
                    watchProgress =
                        pick.takeIf { !it.nextUp || it.progress > 0f }
                            ?.progress
                            ?.coerceAtLeast(MIN_VISIBLE_PROGRESS),
                    resumeEpisodeId = pick.episodeId,
                    resumeEpisode = pick.episode,
                    resumeSeason = pick.season,
                    isContinueWatching = true,
                    resumeParentIds =
                        group.mapNotNull { it.parentId }.distinct(),
                    ),
            )
        }
        // sortedByDescending is stable, so ties keep grouping order.
        val newestFirst = pending.sortedByDescending { it.updateTimeMs }.map { it.card }

        // Collapsing happens before the limit, so duplicate titles do not use up slots.
        return WolfDiscoveryFilter.visible(collapseTitles(newestFirst)).take(LIMIT)
    }

    /** Keeps the first (newest) card per title id and merges the resume parent
     *  ids of every card sharing that id into it. */
    fun collapseTitles(newestFirst: List<AnimeTvCard>): List<AnimeTvCard> {
        // Gathers the parent ids of every card in encounter order, keyed by title id.
        val parentIdsByTitle = LinkedHashMap<String, MutableList<Int>>()
        for (card in newestFirst) {
            parentIdsByTitle.getOrPut(card.id) { mutableListOf() }
                .addAll(card.resumeParentIds)
        }
        // distinctBy keeps the first, newest card. For example, A("x", [1]) then B("x", [2])
        // becomes a single A with [1, 2].
        return newestFirst.distinctBy { it.id }.map { card ->
            val parents = parentIdsByTitle[card.id].orEmpty().distinct()
            // Cards whose parents are unchanged are returned as they are, not copied.
            if (parents != card.resumeParentIds) card.copy(resumeParentIds = parents) else card
        }
    }

    private fun pickCanonicalResume(
        seriesId: Int,
        group: List<DataStoreHelper.ResumeWatchingResult>,
    ): AnimeTvResumeSelector.ResumePick? {
        // Maps an episode id to its episode and season; putIfAbsent lets the earliest source win:
        // stored id, derived candidate ids, parent recency, then series recency.
        val candidateIds = LinkedHashMap<Int, Pair<Int?, Int?>>()
        for (rw in group) {
            rw.id?.let { candidateIds.putIfAbsent(it, rw.episode to rw.season) }
            // Entries without an episode number add only their stored id.
            val episode = rw.episode ?: continue
            for (candidateId in
                ContentIds.resumeCandidateIds(
                    seriesId = seriesId,
                    episode = episode,
                    season = rw.season,
                    storedType = rw.type,
                )) {
                candidateIds.putIfAbsent(candidateId, episode to rw.season)
            }
        }
        group.mapNotNull { it.parentId }.forEach { parentId ->
            DataStoreHelper.getParentEpisodeWatchRecency(parentId).forEach { watch ->
                candidateIds.putIfAbsent(watch.episodeId, watch.episode to watch.season)
            }
        }
        // Also the episodes recorded under the series id itself.
        DataStoreHelper.getParentEpisodeWatchRecency(seriesId).forEach { watch ->
            candidateIds.putIfAbsent(watch.episodeId, watch.episode to watch.season)
        }

        // Ids without a resumable position are dropped; progress and the update timestamp come
        // from the stored view position.
        val watchCandidates =
            candidateIds.mapNotNull { (episodeId, episodeSeason) ->
                val position = AnimeTvResumeSelector.resumablePosition(episodeId) ?: return@mapNotNull null
                val (episode, season) = episodeSeason
                AnimeTvResumeSelector.ResumePick(
                    episodeId,
                    episode,
                    season,
                    AnimeTvResumeSelector.progressOf(position),
                    DataStoreHelper.getViewPosUpdatedAt(episodeId),
                )
            }

        val parentIds =
            group.mapNotNull { it.parentId } + seriesId
        // Looks up the next-up episode across all parent ids plus the series id. Its progress is 0
        // when there is no resumable position, and its time is the later of its own time and the
        // position's update time.
        val nextUp =
            AnimeTvNextUp.current(parentIds)?.let { next ->
                val position = AnimeTvResumeSelector.resumablePosition(next.episodeId)
                AnimeTvResumeSelector.ResumePick(
                    episodeId = next.episodeId,
                    episode = next.episode,
                    season = next.season,
                    progress = position?.let(AnimeTvResumeSelector::progressOf) ?: 0f,
                    updateTimeMs = maxOf(next.updatedAt, position?.let { DataStoreHelper.getViewPosUpdatedAt(next.episodeId) } ?: 0L),
                    nextUp = true,
                )
            }

        // The newest pick wins. maxByOrNull returns the first of equal maxima, so a watched
        // episode beats next-up on a tie; the result is null when both sources are empty.
        return (watchCandidates + listOfNotNull(nextUp)).maxByOrNull { it.updateTimeMs }
    }

    fun isFilm(type: TvType?): Boolean =
        type == TvType.Movie || type == TvType.AnimeMovie

    fun episodeLabel(
        ctx: Context,
        season: Int?,
        episode: Int?,
        type: TvType? = null,
    ): String? {
        // Films always get the singular movie label; non-films without an episode number get no
        // label.
        if (isFilm(type)) return ctx.getString(R.string.movies_singular)
        val ep = episode ?: return null
        return if (season != null) {
            ctx.getString(R.string.animetv_season_episode_label, season, ep)
        } else {
            ctx.getString(R.string.animetv_episode_label, ep)
        }
    }

    fun resumeCard(
        ctx: Context,
        rw: DataStoreHelper.ResumeWatchingResult,
        favoriteIds: Set<Int>,
        favoriteUrls: Set<String>,
        subtitle: String? = null,
        watchProgress: Float? = null,
        resumeEpisodeId: Int? = null,
        resumeEpisode: Int? = null,
        resumeSeason: Int? = null,
        isContinueWatching: Boolean = false,
        resumeParentIds: List<Int> = emptyList(),
    ): AnimeTvCard {
        // Subtitle, resume episode and resume season fall back to the entry's own values when the
        // caller passes none.
        var item = resumeToUnified(rw)
        // Regional play entries are marked with the play form.
        if (WolfRegional.isPlay(rw.url)) {
            item = item.copy(form = ContentForm.PLAY)
        }
        return AnimeTvCard(
            id = item.id,
            title = rw.name,
            posterUrl = rw.posterUrl,
            subtitle = subtitle ?: episodeLabel(ctx, rw.season, rw.episode, rw.type),
            year = item.year,
            unified = item,
            isFavorite = animeTvIsFavorite(item, favoriteIds, favoriteUrls),
            watchProgress = watchProgress,
            resumeEpisodeId = resumeEpisodeId,
            resumeEpisode = resumeEpisode ?: rw.episode,
            resumeSeason = resumeSeason ?: rw.season,
            isContinueWatching = isContinueWatching,
            resumeParentIds = resumeParentIds,
        )
    }
}
