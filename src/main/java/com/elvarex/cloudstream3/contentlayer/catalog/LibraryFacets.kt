/*
 * Groups one library's filter options for a world, and every list defaults to empty.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

data class LibraryFacets(
    val genres: List<CatalogGenre> = emptyList(),
    val regions: List<CatalogRegion> = emptyList(),
    val years: List<Int> = emptyList(),
    val categories: List<CatalogCategory> = emptyList(),
) {
    /**
     * True only when none of the four facet lists has an entry.
     */
    val isEmpty get() = genres.isEmpty() && regions.isEmpty() && years.isEmpty() && categories.isEmpty()
}
