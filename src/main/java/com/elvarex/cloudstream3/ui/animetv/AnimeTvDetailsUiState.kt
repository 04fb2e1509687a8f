package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.ui.wolf.WolfSchedule

/**
 * Default instance is the loading state with no content. visibleEpisodes is recomputed on every
 * read and is not part of equals or copy. With seasons set and selectedSeason null, episodes that
 * have a season are hidden.
 */
data class AnimeTvDetailsUiState(
    val loading: Boolean = true,
    val title: String = "",
    val metaLine: String = "",
    val plot: String = "",
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val tags: List<String> = emptyList(),
    val inMyList: Boolean = false,
    val playLabel: String = "",
    val episodes: List<AnimeTvEpisodeUi> = emptyList(),
    val error: String? = null,
    val sources: List<WolfSourceChoice> = emptyList(),
    val preferredSource: String? = null,
    /** Season numbers present for this title (empty = no season filtering). */
    val seasons: List<Int?> = emptyList(),
    /** Currently selected season. */
    val selectedSeason: Int? = null,
    /** True when the title is unavailable. */
    val unavailable: Boolean = false,
    /** True when "In My List" came from a catalog visit only. */
    val catalogOnly: Boolean = false,
    /** Whether the title is a movie. */
    val isMovie: Boolean = false,
    /** Upcoming/scheduled release detail lines. */
    val upcoming: WolfSchedule.DetailLines? = null,
) {
    /** Episodes belonging to the selected season. */
    val visibleEpisodes: List<AnimeTvEpisodeUi>
        get() = if (seasons.isEmpty()) episodes
        else episodes.filter { it.episode.season == selectedSeason }
}
