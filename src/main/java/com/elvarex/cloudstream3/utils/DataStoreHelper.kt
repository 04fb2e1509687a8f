package com.elvarex.cloudstream3.utils

import com.elvarex.cloudstream3.CloudStreamApp.Companion.getKey
import com.elvarex.cloudstream3.CloudStreamApp.Companion.getKeys
import com.elvarex.cloudstream3.CloudStreamApp.Companion.removeKey
import com.elvarex.cloudstream3.CloudStreamApp.Companion.setKey
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.ui.WatchType
import com.elvarex.cloudstream3.ui.result.VideoWatchState

/** The user's own records in the key store: bookmarks, list state, resume points, view positions and next-up. */
object DataStoreHelper {
    private const val RESULT_WATCH_STATE = "result_watch_state"
    private const val RESULT_BOOKMARK = "result_bookmark"
    private const val RESULT_RESUME_WATCHING = "result_resume_watching"
    private const val PARENT_EPISODE_WATCH = "parent_episode_watch"
    private const val VIDEO_POS_DUR = "video_pos_dur"
    private const val VIDEO_POS_UPDATED = "video_pos_updated"
    private const val RESULT_NEXT_UP = "result_next_up"
    private const val RESULT_NEXT_PLAN = "result_next_plan"
    private const val VIDEO_WATCH_STATE = "video_watch_state"
    private const val RESULT_FAVORITES = "result_favorites"
    private const val RESULT_SUBSCRIBED = "result_subscribed"

    data class BookmarkedData(
        val id: Int?,
        val bookmarkedTime: Long,
        val latestUpdatedTime: Long,
        val name: String,
        val url: String,
        val apiName: String,
        val type: TvType?,
        val posterUrl: String? = null,
        val year: Int? = null,
        val plot: String? = null,
        val tags: List<String>? = null,
    )

    /** A title's last-watched episode: what Continue Watching resumes. */
    data class ResumeWatching(
        val parentId: Int,
        val episodeId: Int?,
        val episode: Int?,
        val season: Int?,
        val updateTime: Long,
        val isFromDownload: Boolean,
    )

    /** A Continue Watching entry: the resume point with its title's header. */
    data class ResumeWatchingResult(
        val name: String,
        val url: String,
        val apiName: String,
        val type: TvType?,
        val posterUrl: String?,
        val parentId: Int?,
        val id: Int?,
        val episode: Int?,
        val season: Int?,
    )

    /** One episode of a title that was watched, and when. */
    data class EpisodeWatch(val episodeId: Int, val episode: Int?, val season: Int?, val updateTimeMs: Long)

    data class PosDur(val position: Long, val duration: Long)

    data class EpisodeRef(val episodeId: Int, val episode: Int?, val season: Int?)

    /** The episode a series goes on with, set when [fromEpisodeId] was finished. */
    data class NextUp(
        val episodeId: Int,
        val episode: Int?,
        val season: Int?,
        val fromEpisodeId: Int?,
        val updatedAt: Long,
    )

    /** While one of [fromEpisodeIds] plays, finishing it hands over to [next] (null at the finale). */
    data class NextPlan(
        val fromEpisodeIds: List<Int>,
        val next: EpisodeRef?,
        val handedOver: Boolean = false,
    )

    // -------- list state and bookmarks --------

    fun getResultWatchState(id: Int?): WatchType {
        id ?: return WatchType.NONE
        val stored = getKey<Int>(RESULT_WATCH_STATE, id.toString())
        return WatchType.entries.firstOrNull { it.internalId == stored } ?: WatchType.NONE
    }

    /** [status] is a [WatchType.internalId]; NONE clears the state. */
    fun setResultWatchState(id: Int?, status: Int) {
        id ?: return
        if (status == WatchType.NONE.internalId) removeKey(RESULT_WATCH_STATE, id.toString())
        else setKey(RESULT_WATCH_STATE, id.toString(), status)
    }

    fun getBookmarkedData(id: Int?): BookmarkedData? = id?.let { getKey<BookmarkedData>(RESULT_BOOKMARK, it.toString()) }

    fun setBookmarkedData(id: Int?, data: BookmarkedData) {
        id ?: return
        setKey(RESULT_BOOKMARK, id.toString(), data)
    }

    fun deleteBookmarkedData(id: Int?) {
        id ?: return
        removeKey(RESULT_BOOKMARK, id.toString())
    }

    fun getAllBookmarkedData(): List<BookmarkedData> =
        getKeys(RESULT_BOOKMARK)?.mapNotNull { getKey<BookmarkedData>(it) }.orEmpty()

    val allBookmarkedData: List<BookmarkedData>
        @JvmName("allBookmarkedDataList") get() = getAllBookmarkedData()

    /** A favourite or a subscribed show of the base app's lists (this app writes neither). */
    data class FavoritesData(val id: Int?, val url: String, val apiName: String)
    data class SubscribedData(val id: Int?, val url: String, val apiName: String)

    fun getAllFavorites(): List<FavoritesData> =
        getKeys(RESULT_FAVORITES)?.mapNotNull { getKey<FavoritesData>(it) }.orEmpty()

    fun removeFavoritesData(id: Int?) {
        id ?: return
        removeKey(RESULT_FAVORITES, id.toString())
    }

    fun getAllSubscriptions(): List<SubscribedData> =
        getKeys(RESULT_SUBSCRIBED)?.mapNotNull { getKey<SubscribedData>(it) }.orEmpty()

    fun removeSubscribedData(id: Int?) {
        id ?: return
        removeKey(RESULT_SUBSCRIBED, id.toString())
    }

    // -------- resume / last watched --------

    /** Parent ids that have a resume point; null without a store. */
    fun getAllResumeStateIds(): List<Int>? =
        getKeys(RESULT_RESUME_WATCHING)?.mapNotNull { it.substringAfterLast('/').toIntOrNull() }

    val allResumeStateIds: List<Int>?
        @JvmName("allResumeStateIdsList") get() = getAllResumeStateIds()

    fun getLastWatched(parentId: Int?): ResumeWatching? =
        parentId?.let { getKey<ResumeWatching>(RESULT_RESUME_WATCHING, it.toString()) }

    /** Moves the title's resume point to this episode and notes the episode in the title's watch recency. */
    fun setLastWatched(
        parentId: Int?,
        episodeId: Int?,
        episode: Int?,
        season: Int?,
        isFromDownload: Boolean = false,
        updateTime: Long? = null,
    ) {
        parentId ?: return
        val time = updateTime ?: System.currentTimeMillis()
        setKey(
            RESULT_RESUME_WATCHING, parentId.toString(),
            ResumeWatching(parentId, episodeId, episode, season, time, isFromDownload),
        )
        episodeId ?: return
        val others = getParentEpisodeWatchRecency(parentId).filter { it.episodeId != episodeId }
        setKey(PARENT_EPISODE_WATCH, parentId.toString(), listOf(EpisodeWatch(episodeId, episode, season, time)) + others)
    }

    /** Takes the title out of Continue Watching; its view positions stay. */
    fun removeLastWatched(parentId: Int?) {
        parentId ?: return
        removeKey(RESULT_RESUME_WATCHING, parentId.toString())
    }

    /** The episodes of a title that were watched, newest first. */
    fun getParentEpisodeWatchRecency(parentId: Int?): List<EpisodeWatch> =
        parentId?.let { getKey<List<EpisodeWatch>>(PARENT_EPISODE_WATCH, it.toString()) }.orEmpty()
            .sortedByDescending { it.updateTimeMs }

    // -------- view positions --------

    fun getViewPos(id: Int?): PosDur? = id?.let { getKey<PosDur>(VIDEO_POS_DUR, it.toString()) }

    /** When the position of [id] was last written (ms), 0 when never. */
    fun getViewPosUpdatedAt(id: Int?): Long = id?.let { getKey<Long>(VIDEO_POS_UPDATED, it.toString()) } ?: 0L

    fun setViewPosAt(id: Int?, position: Long, duration: Long, updatedAt: Long) {
        id ?: return
        setKey(VIDEO_POS_DUR, id.toString(), PosDur(position, duration))
        setKey(VIDEO_POS_UPDATED, id.toString(), updatedAt)
    }

    /** Copies [from]'s position and its write time to [to]; nothing when [from] has none. */
    fun copyViewPos(from: Int?, to: Int?) {
        val pos = getViewPos(from) ?: return
        setViewPosAt(to, pos.position, pos.duration, getViewPosUpdatedAt(from))
    }

    fun getVideoWatchState(id: Int?): VideoWatchState =
        id?.let { getKey<VideoWatchState>(VIDEO_WATCH_STATE, it.toString()) } ?: VideoWatchState.None

    // -------- next up --------

    fun getNextUp(parentId: Int?): NextUp? = parentId?.let { getKey<NextUp>(RESULT_NEXT_UP, it.toString()) }

    /** Null clears the pointer. */
    fun setNextUp(parentId: Int?, nextUp: NextUp?) {
        parentId ?: return
        if (nextUp == null) removeKey(RESULT_NEXT_UP, parentId.toString())
        else setKey(RESULT_NEXT_UP, parentId.toString(), nextUp)
    }

    fun getNextPlan(parentId: Int?): NextPlan? = parentId?.let { getKey<NextPlan>(RESULT_NEXT_PLAN, it.toString()) }

    /** Null clears the plan. */
    fun setNextPlan(parentId: Int?, plan: NextPlan?) {
        parentId ?: return
        if (plan == null) removeKey(RESULT_NEXT_PLAN, parentId.toString())
        else setKey(RESULT_NEXT_PLAN, parentId.toString(), plan)
    }
}
