package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.TvType

/**
 * Labels and counts for the downloads screen.
 */
object AnimeTvDownloadLabels {

    /** Whether the type is a movie. */
    fun isMovie(type: TvType?): Boolean =
        type in arrayOf(TvType.Movie, TvType.AnimeMovie)

    /**
     * The season to show on the cover, if any.
     *
     * A movie shows none. Season 1 shows only when the downloads span several seasons,
     * and seasons below 1 never show.
     */
    fun shownSeason(season: Int?, movie: Boolean, severalSeasons: Boolean): Int? =
        when {
            movie -> null
            season == null -> null
            // Season 0 or below never shows. Season 1 shows only alongside other seasons.
            season < 2 && (!severalSeasons || season < 1) -> null
            else -> season
        }

    /** Whether the downloads span more than one season; a missing season counts as 1. */
    fun severalSeasons(seasons: List<Int?>): Boolean =
        seasons.map { it ?: 1 }.distinct().size > 1

    /** Counts of downloaded series, episodes, movies and anime. */
    data class Totals(val series: Int, val episodes: Int, val movies: Int, val anime: Int = 0)

    /**
     * Totals for titles, each given as a list of whether its downloads are movies.
     * None of them is counted as anime.
     */
    fun totals(titles: Collection<List<Boolean>>): Totals =
        totalsByKind(titles.map { false to it })

    /**
     * Like [totals], with each title paired with whether it is anime.
     */
    fun totalsByKind(titles: Collection<Pair<Boolean, List<Boolean>>>): Totals {
        var shows = 0
        var anime = 0
        var episodes = 0
        var movies = 0
        titles.forEach { (isAnime, downloads) ->
            val oneOff = downloads.count { it }
            // A false entry is an episode and a true one is a movie.
            val betweenEpisodes = downloads.size - oneOff
            episodes += betweenEpisodes
            movies += oneOff
            // A title counts as a show only with at least one episode, so a movie-only title adds
            // none. Anime titles count under anime, not series. For example, (true, [false, false,
            // true]) adds 1 anime, 2 episodes and 1 movie.
            if (betweenEpisodes > 0) if (isAnime) anime++ else shows++
        }
        // The show count goes into the series field.
        return Totals(shows, episodes, movies, anime)
    }

    fun isAnime(type: TvType?): Boolean = type in arrayOf(TvType.Anime, TvType.OVA)

    /** One label per nonzero count, made by [quantity] from a plural id and the count. */
    fun summaryParts(totals: Totals, quantity: (Int, Int) -> String): List<String> =
        listOf(
            R.plurals.wolf_anime_count to totals.anime,
            R.plurals.animetv_series_count to totals.series,
            R.plurals.animetv_episode_count to totals.episodes,
            R.plurals.wolf_movie_count to totals.movies,
        ).filter { it.second > 0 }
            .map { quantity(it.first, it.second) }

    /**
     * The episode number to show, if any. A movie has none.
     */
    fun shownEpisode(episode: Int?, movie: Boolean): Int? =
        if (movie) null else episode
}
