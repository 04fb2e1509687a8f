package com.elvarex.cloudstream3.contentlayer.catalog

import java.util.Comparator

// Genres missing from GENRE_ORDER sort after the listed ones, in declaration order.
private fun genreOrderIndex(genre: CatalogGenre): Int {
    val index = CatalogService.GENRE_ORDER.indexOf(genre)
    // With three listed genres, an unlisted genre with ordinal 5 gets index 8.
    return if (index < 0) CatalogService.GENRE_ORDER.size + genre.ordinal else index
}

internal val discoveryGroupsGenreComparator = Comparator<CatalogGenre> { l, r ->
    compareValues(genreOrderIndex(l), genreOrderIndex(r))
}
