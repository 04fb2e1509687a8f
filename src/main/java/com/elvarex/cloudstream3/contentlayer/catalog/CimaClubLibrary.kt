/*
 * Maps a catalog query onto this provider's browse pages. A genre or release-year filter becomes a
 * single route with a path. Search text, status filters and queries with neither filter fall back
 * to the home sections, and combinations the pages cannot express are reported as unsupported.
 * facets lists the genres, and for non-anime worlds the years, that a world offers, with anime
 * limited to a smaller genre list. The current year is passed in so that the accepted year range
 * and the listed years stay in step.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.MediaKind

class CimaClubLibrary(private val currentYear: Int) : ProviderLibrary {
    override val providerId: String = "cimaclub"
    override val worlds: Set<MediaKind> = setOf(MediaKind.Anime, MediaKind.TvSeries, MediaKind.Movie)

    override fun plan(query: CatalogQuery): LibraryPlan {
        val search = query.query
        // Search text or a status filter always goes to the home sections, even when a genre or
        // year is also set.
        if (!search.isNullOrBlank() || query.status != null) return LibraryPlan.UseHome

        val genre = query.genre
        val year = query.year
        // This flag is read only in the genre branch, where genre is non-null, so there it reduces
        // to the category being ALL or GENRE.
        val countryCompatible = query.category == CatalogCategory.ALL ||
            (query.category == CatalogCategory.GENRE && genre != null)
        if (genre != null) {
            // A genre missing from GENRES is unsupported, and the mapped value serves as both the
            // route name and the path segment.
            val key = GENRES[genre] ?: return LibraryPlan.Unsupported
            if (query.world == MediaKind.Anime && genre !in ANIME_GENRES) {
                return LibraryPlan.Unsupported
            }
            // A genre page cannot be narrowed further, so adding a year or region makes the query
            // unsupported.
            if (!countryCompatible || year != null || query.region != null) {
                return LibraryPlan.Unsupported
            }
            return LibraryPlan.Routes(
                listOf(
                    LibraryRoute(
                        providerId = providerId,
                        key = "cimaclub:genre:${genre.key}",
                        name = key,
                        path = "/genre/$key/",
                    ),
                ),
            )
        }

        if (year != null) {
            // Anime year queries use the home sections instead of a year page, which matches the
            // anime facets offering no years.
            if (query.world == MediaKind.Anime) return LibraryPlan.UseHome
            if (query.category != CatalogCategory.ALL || query.region != null) return LibraryPlan.Unsupported
            // The range is inclusive, so MIN_YEAR and currentYear both route, while a year below
            // MIN_YEAR or after currentYear is unsupported.
            return if (year in MIN_YEAR..currentYear) {
                LibraryPlan.Routes(
                    listOf(
                        LibraryRoute(
                            providerId = providerId,
                            key = "cimaclub:year:$year",
                            name = year.toString(),
                            path = "/release-year/$year/",
                        ),
                    ),
                )
            } else {
                LibraryPlan.Unsupported
            }
        }

        return LibraryPlan.UseHome
    }

    /**
     * Non-anime worlds list their years newest first, from currentYear down to MIN_YEAR.
     */
    override fun facets(world: MediaKind): LibraryFacets = when (world) {
        MediaKind.Anime -> LibraryFacets(ANIME_GENRES)
        else -> LibraryFacets(
            genres = GENRES.keys.toList(),
            years = (currentYear downTo MIN_YEAR).toList(),
        )
    }

    companion object {
        const val MIN_YEAR = 1930

        /**
         * It is insertion-ordered, so facets presents the genres in this order, and the values are
         * used as path segments in genre routes.
         */
        val GENRES: Map<CatalogGenre, String> = linkedMapOf(
            CatalogGenre.ACTION to "اكشن",
            CatalogGenre.ADVENTURE to "مغامرة",
            CatalogGenre.COMEDY to "كوميدي",
            CatalogGenre.CRIME to "جريمة",
            CatalogGenre.HORROR to "رعب",
            CatalogGenre.DRAMA to "دراما",
            CatalogGenre.SCI_FI to "خيال-علمي",
            CatalogGenre.ROMANCE to "رومانسي",
            CatalogGenre.SPORTS to "رياضي",
            CatalogGenre.FAMILY to "عائلي",
            CatalogGenre.MYSTERY to "غموض",
            CatalogGenre.THRILLER to "اثارة",
            CatalogGenre.FANTASY to "فانتازيا",
            CatalogGenre.ANIMATION to "انيميشن",
        )

        /**
         * Every entry here is also a GENRES key, so an anime genre query first passes the GENRES
         * lookup and only then meets the anime check.
         */
        val ANIME_GENRES: List<CatalogGenre> = listOf(
            CatalogGenre.ACTION,
            CatalogGenre.ADVENTURE,
            CatalogGenre.COMEDY,
            CatalogGenre.ROMANCE,
            CatalogGenre.FANTASY,
            CatalogGenre.SPORTS,
        )
    }
}
