/*
 * Holds the filter options a catalog offers; each list starts empty except sorts, which starts
 * with only the default sort.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

data class CatalogFacets(
    val categories: List<CatalogCategory> = emptyList(),
    val genres: List<CatalogGenre> = emptyList(),
    val statuses: List<CatalogStatus> = emptyList(),
    val years: List<Int> = emptyList(),
    val sorts: List<CatalogSort> = listOf(CatalogSort.DEFAULT),
    val regions: List<CatalogRegion> = emptyList(),
) {
    /**
     * Each flag here is true only when its list is non-empty; sorts has no such flag.
     */
    val genreSupported: Boolean get() = genres.isNotEmpty()
    val statusSupported: Boolean get() = statuses.isNotEmpty()
    val yearSupported: Boolean get() = years.isNotEmpty()
    val regionSupported: Boolean get() = regions.isNotEmpty()
}
