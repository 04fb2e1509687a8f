package com.elvarex.cloudstream3.ui.animetv

/**
 * One row in the episode-download manager. A [Section] header, an [Episode],
 * or an [Album] row that groups its episodes.
 */
sealed class AnimeTvDownloadRow {
    /**
     * Identifies a row among all kinds. Each subclass adds its own prefix, so Section 3 gives "h3"
     * and Episode 3 gives "e3", and the two never clash.
     */
    abstract val key: String

    /** Section header row. */
    data class Section(val label: Int) : AnimeTvDownloadRow() {
        override val key get() = "h$label"
    }

    /** A show/season row grouping the episodes listed in [episodeIds]. */
    data class Album(
        val albumKey: String,
        val title: String,
        val posterUrl: String?,
        val summary: String,
        val episodeIds: List<Int>,
    ) : AnimeTvDownloadRow() {
        /**
         * The colon after "a" keeps the Album key "a:x" apart from the header key "ah:x", even
         * when both rows share the same albumKey.
         */
        override val key get() = "a:$albumKey"
    }

    /**
     * The series/movie header of an album. Keyed distinctly from the [Album] row
     * so the two never collide.
     */
    data class AlbumHeader(
        val albumKey: String,
        val title: String,
        val posterUrl: String?,
        val summary: String,
        val episodeIds: List<Int>,
    ) : AnimeTvDownloadRow() {
        override val key get() = "ah:$albumKey"
    }

    /** A single episode row. */
    data class Episode(
        val id: Int,
        val parentId: Int,
        val seriesTitle: String,
        val episode: Int?,
        val season: Int?,
        val title: String,
        val state: AnimeTvDownloadUiState,
        val percent: Int,
        val paused: Boolean,
        val stopped: Boolean = false,
        val sizeText: String?,
        val queueOnly: Boolean,
        // A movie, shown without season/episode numbers.
        val movie: Boolean = false,
        val severalSeasons: Boolean = false,
        // Album (show/season) this episode belongs to; empty when not set.
        val albumKey: String = "",
        /** Whether [seriesTitle] names the show rather than just the episode. */
        val showsTitle: Boolean = false,
        // The file size in bytes; 0 when unknown.
        val fileBytes: Long = 0,
    ) : AnimeTvDownloadRow() {
        val shownEpisode: Int? get() = AnimeTvDownloadLabels.shownEpisode(episode, movie)
        val shownSeason: Int? get() = AnimeTvDownloadLabels.shownSeason(season, movie, severalSeasons)
        /**
         * Keyed by id alone, so two Episode rows with the same id get the same key.
         */
        override val key get() = "e$id"
    }
}
