package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.model.ContentForm
import com.elvarex.cloudstream3.contentlayer.model.ProviderSection

/**
 * Akwam's library: URL-addressable filtered lists.
 *
 * `/movies` and `/series` take `section` (0 = all, else a code from
 * [SECTIONS]), `category` (0 = all, else a code from [GENRES] or
 * [ANIME]/[RAMADAN]/[DUBBED]), `rating` (0 = any), `year` (0 = any),
 * `language` (0 = any, [KOREAN_LANGUAGE] for Korean), `formats` (0 = any)
 * and `quality` (0 = any).
 *
 * `/shows` takes `section` (see [SHOWS_SECTIONS]), `category`, `rating`,
 * `year`, `formats` and `quality` — no language parameter. Theatre plays
 * ([THEATRE_SECTION]) keep the movie shape; the other sections stay
 * distinct routes without a media kind.
 */
class AkwamLibrary(private val currentYear: Int) : ProviderLibrary {
    override val providerId = "akwam"

    override val worlds = setOf(MediaKind.Anime, MediaKind.TvSeries, MediaKind.Movie)

    override fun plan(query: CatalogQuery): LibraryPlan {
        // Text search and status filters have no library route: they stay on
        // the home page, except for anime, which is unsupported.
        val searching = !query.query.isNullOrBlank() || query.status != null
        if (searching) {
            return if (query.world == MediaKind.Anime)
                LibraryPlan.Unsupported
            else LibraryPlan.UseHome
        }

        // A year outside MIN_YEAR..currentYear makes the query unsupported instead of being
        // dropped. With currentYear 2025, 1985 fails and 2000 is kept. Search is checked first, so
        // a search with a bad year still goes to the home page.
        val year = query.year?.takeIf { it in MIN_YEAR..currentYear }
        if (query.year != null && year == null) return LibraryPlan.Unsupported

        return when (query.world) {
            MediaKind.Anime -> animePlan(query, year)
            MediaKind.TvSeries -> generalPlan(query, year, true)
            MediaKind.Movie -> generalPlan(query, year, false)
        }
    }

    /**
     * Anime gets only the bare landing routes (series and movies under the
     * anime category); any genre or region selection is unsupported.
     */
    private fun animePlan(query: CatalogQuery, year: Int?): LibraryPlan {
        if (query.genre != null || query.region != null) return LibraryPlan.Unsupported
        val series = route(MediaKind.Anime, movies = false, category = ANIME, year = year)
        val movies = route(MediaKind.Anime, movies = true, category = ANIME, year = year)
        return when (query.category) {
            CatalogCategory.ALL -> LibraryPlan.Routes(listOf(series, movies))
            CatalogCategory.SERIES -> LibraryPlan.Routes(listOf(series))
            CatalogCategory.MOVIES -> LibraryPlan.Routes(listOf(movies))
            else -> LibraryPlan.Unsupported
        }
    }

    /**
     * Movie and series routes never carry a media kind. A genre with no code is unsupported, while
     * combinations the URLs can't express fall back to the home page.
     */
    private fun generalPlan(query: CatalogQuery, year: Int?, series: Boolean): LibraryPlan {
        val genreCode = query.genre?.let { GENRES[it] }
        // An unknown genre is rejected rather than widened to all genres.
        if (query.genre != null && genreCode == null) return LibraryPlan.Unsupported
        val region = query.region
        val category = when (query.category) {
            CatalogCategory.ALL, CatalogCategory.GENRE, CatalogCategory.REGION -> genreCode ?: 0
            // Ramadan/dubbed categories don't combine with a genre, so a mix
            // falls back to the home page.
            CatalogCategory.RAMADAN -> if (series && query.genre == null) RAMADAN else return LibraryPlan.UseHome
            CatalogCategory.DUBBED -> if (query.genre == null) DUBBED else return LibraryPlan.UseHome
            else -> return LibraryPlan.UseHome
        }
        // A genre or region category without its filter has no route.
        if (query.category == CatalogCategory.GENRE && query.genre == null) return LibraryPlan.UseHome
        if (query.category == CatalogCategory.REGION && region == null) return LibraryPlan.UseHome
        // The region goes into the route, so it sets both section and language.
        return LibraryPlan.Routes(listOf(route(world = null, movies = !series, category, year, region)))
    }

    private fun route(
        world: MediaKind?,
        movies: Boolean,
        category: Int,
        year: Int?,
        region: CatalogRegion? = null,
    ): LibraryRoute {
        // Regions missing from SECTIONS, such as Korean, get section 0. Korean is narrowed by the
        // language parameter instead: KOREAN gives section=0 and language=12, while ARABIC gives
        // section=29 and language=0.
        val section = region?.let { SECTIONS[it] ?: 0 } ?: 0
        val language = if (region == CatalogRegion.KOREAN) KOREAN_LANGUAGE else 0
        val path = if (movies) "/movies" else "/series"
        // Movies with ACTION and year 2010 give
        // "/movies?section=0&category=18&rating=0&year=2010&language=0&formats=0&quality=0".
        val url = "$path?section=$section&category=$category&rating=0" +
            "&year=${year ?: 0}&language=$language&formats=0&quality=0"
        val label = if (movies) "أفلام" else "مسلسلات"
        return LibraryRoute(
            providerId = providerId,
            key = "akwam:${path.drop(1)}:s$section:c$category:y${year ?: 0}:l$language",
            name = label,
            path = url,
            kind = world,
            movies = movies,
        )
    }

    /**
     * `/shows` section routes. Theatre (45) routes are movie-shaped; the
     * other sections stay distinct routes without a media kind.
     */
    fun showsRoute(section: Int): LibraryRoute {
        val theatre = section == THEATRE_SECTION
        return LibraryRoute(
            providerId = providerId,
            key = "akwam:shows:s$section",
            name = SHOWS_SECTIONS[section] ?: "العروض",
            path = "/shows?section=$section&category=0&rating=0&year=0&formats=0&quality=0",
            kind = if (theatre) MediaKind.Movie else null,
            movies = if (theatre) true else null,
            section = ProviderSection(
                providerId, "section:$section",
                SHOWS_SECTIONS[section] ?: "العروض",
                if (theatre) ContentForm.PLAY else null,
            ),
        )
    }

    /** The landing route for Arabic series. */
    fun arabicSeriesRoute(): LibraryRoute {
        val base = route(MediaKind.TvSeries, movies = false, category = 0, year = null, CatalogRegion.ARABIC)
        // The "regional" prefix keeps this key apart from the plain Arabic series route that plan
        // builds, giving "akwam:regional:series:s29:c0:y0:l0". This route also carries TvSeries,
        // where plan's route carries no world.
        return base.copy(key = "akwam:regional:${base.key.removePrefix("akwam:")}")
    }

    /** Dubbed route for movies or series. */
    fun dubbedRoute(movies: Boolean): LibraryRoute {
        val base = route(world = null, movies, category = DUBBED, year = null)
        // The "cartoons" prefix separates this key from plan's dubbed route. Dubbed movies become
        // "akwam:cartoons:movies:s0:c71:y0:l0" instead of "akwam:movies:s0:c71:y0:l0".
        return base.copy(key = "akwam:cartoons:${base.key.removePrefix("akwam:")}")
    }

    /**
     * Only anime has landing routes; other worlds get none.
     */
    override fun landingRoutes(world: MediaKind): List<Pair<LibraryRoute, CatalogCategory>> =
        when (world) {
            MediaKind.Anime -> listOf(
                route(MediaKind.Anime, movies = false, category = ANIME, year = null) to CatalogCategory.SERIES,
                route(MediaKind.Anime, movies = true, category = ANIME, year = null) to CatalogCategory.MOVIES,
            )
            else -> emptyList()
        }

    override fun facets(world: MediaKind): LibraryFacets {
        // Years run newest first. With currentYear 2025 this gives 36 entries, 2025 down to 1990.
        val years = (currentYear downTo MIN_YEAR).toList()
        return when (world) {
            // Anime offers no genre or region filters.
            MediaKind.Anime -> LibraryFacets(
                categories = listOf(CatalogCategory.SERIES, CatalogCategory.MOVIES),
                years = years,
            )
            MediaKind.TvSeries -> LibraryFacets(
                genres = GENRES.keys.toList(),
                regions = CatalogRegion.entries,
                years = years,
                categories = listOf(CatalogCategory.RAMADAN, CatalogCategory.DUBBED),
            )
            MediaKind.Movie -> LibraryFacets(
                genres = GENRES.keys.toList(),
                regions = CatalogRegion.entries,
                years = years,
                // Ramadan is a series-only category.
                categories = listOf(CatalogCategory.DUBBED),
            )
        }
    }

    companion object {
        /**
         * Lower bound for both plan validation and the year facet.
         */
        const val MIN_YEAR = 1990

        // Category codes used in the list URLs.
        private const val ANIME = 30
        private const val RAMADAN = 87
        private const val DUBBED = 71
        private const val KOREAN_LANGUAGE = 12

        /** Theatre/stage plays — movie-shaped items. */
        const val THEATRE_SECTION = 45

        /** Headings of the `/shows` sections. */
        val SHOWS_SECTIONS: Map<Int, String> = linkedMapOf(
            42 to "البرامج التلفزيونية",
            46 to "البرامج الوثائقية",
            THEATRE_SECTION to "المسرحيات",
            43 to "المصارعة الحرة",
        )

        // Category code per genre.
        val GENRES: Map<CatalogGenre, Int> = linkedMapOf(
            CatalogGenre.ACTION to 18,
            CatalogGenre.ADVENTURE to 19,
            CatalogGenre.COMEDY to 20,
            CatalogGenre.CRIME to 21,
            CatalogGenre.HORROR to 22,
            CatalogGenre.DRAMA to 23,
            CatalogGenre.SCI_FI to 24,
            CatalogGenre.WAR to 25,
            CatalogGenre.HISTORICAL to 26,
            CatalogGenre.ROMANCE to 27,
            CatalogGenre.DOCUMENTARY to 28,
            CatalogGenre.MUSIC to 31,
            CatalogGenre.SPORTS to 32,
            CatalogGenre.FAMILY to 33,
            CatalogGenre.MYSTERY to 34,
            CatalogGenre.THRILLER to 35,
            CatalogGenre.FANTASY to 43,
        )

        // Section code per region.
        private val SECTIONS = mapOf(
            CatalogRegion.ARABIC to 29,
            CatalogRegion.FOREIGN to 30,
            CatalogRegion.INDIAN to 31,
            CatalogRegion.TURKISH to 32,
            CatalogRegion.ASIAN to 33,
        )
    }
}
