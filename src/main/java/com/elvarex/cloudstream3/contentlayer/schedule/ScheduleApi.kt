/*
 * Declares the suspending lookups that schedule matching relies on, covering AniList search and id
 * batches and TvMaze search, IMDb lookup and next-episode data.
 */
package com.elvarex.cloudstream3.contentlayer.schedule

/** The services needed for schedule matching. */
interface ScheduleApi {
    /**
     * Returns a nullable list, so callers must handle null apart from an empty list.
     */
    suspend fun aniListSearch(query: String): List<AniListMedia>?
    suspend fun aniListByIds(ids: List<Int>): List<AniListMedia>?
    suspend fun tvMazeSearch(query: String): List<TvMazeShow>?
    suspend fun tvMazeByImdb(imdbId: String): Lookup<TvMazeShow>?
    suspend fun tvMazeNext(showId: Int): Lookup<UpcomingEpisode>?
}
