package com.elvarex.cloudstream3.contentlayer.regional

import com.elvarex.cloudstream3.contentlayer.MediaKind

/**
 * The catalogue collections, each with its media type and the shelf its titles go on.
 */
enum class CatalogCollection(
    val key: String,
    /** The media type of the collection's titles. */
    val world: MediaKind,
    /** The shelf a title from this collection belongs on. */
    val shelf: RegionalShelf,
    /** True when every title here is Gulf-made; false when we must check per title. */
    val gulfOnly: Boolean,
) {
    GULF_SERIES(
        key = "gulf_series",
        world = MediaKind.TvSeries,
        shelf = RegionalShelf.SERIES,
        gulfOnly = true,
    ),

    ARABIC_THEATRE(
        key = "arabic_theatre",
        world = MediaKind.Movie,
        shelf = RegionalShelf.PLAYS,
        gulfOnly = false,
    ),

    /**
     * Shares the PLAYS shelf with ARABIC_THEATRE; only gulfOnly tells them apart.
     */
    GULF_THEATRE(
        key = "gulf_theatre",
        world = MediaKind.Movie,
        shelf = RegionalShelf.PLAYS,
        gulfOnly = true,
    ),

    /**
     * The only non-regional entry: regional compares against it, so any entry added later counts
     * as regional.
     */
    CLASSIC_CARTOONS(
        key = "classic_cartoons",
        world = MediaKind.Anime,
        shelf = RegionalShelf.CARTOON_SERIES,
        gulfOnly = false,
    );

    /** Every collection except the classic cartoons is regional. */
    val regional: Boolean get() = this != CLASSIC_CARTOONS

    companion object {
        /**
         * A null or unknown key returns null; keys match exactly, case included.
         */
        fun fromKey(key: String?): CatalogCollection? = entries.firstOrNull { it.key == key }
    }
}
