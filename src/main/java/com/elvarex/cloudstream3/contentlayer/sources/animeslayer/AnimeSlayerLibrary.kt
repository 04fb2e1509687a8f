/*
 * Maps anime-world catalog queries onto listing routes built by AnimeSlayerProvider.listingPath,
 * optionally narrowed by year. plan rejects other worlds and any genre, region or status filter.
 * ALL yields the series, movies and specials routes, SERIES and MOVIES yield one route each, and
 * every other category is Unsupported. landingRoutes offers series and movies without a year, and
 * facets reads its year options from the injected AnimeSlayerIndex.
 */
package com.elvarex.cloudstream3.contentlayer.sources.animeslayer

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogCategory
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogQuery
import com.elvarex.cloudstream3.contentlayer.catalog.LibraryFacets
import com.elvarex.cloudstream3.contentlayer.catalog.LibraryPlan
import com.elvarex.cloudstream3.contentlayer.catalog.LibraryRoute
import com.elvarex.cloudstream3.contentlayer.catalog.ProviderLibrary

/**
 * Library adapter exposing AnimeSlayer's series, movie and special listings as drivable routes,
 * optionally narrowed by year; any genre/region/status ask is [LibraryPlan.Unsupported].
 */
class AnimeSlayerLibrary(private val index: AnimeSlayerIndex) : ProviderLibrary {
    override val providerId = "animeslayer"
    override val worlds = setOf(MediaKind.Anime)

    override fun plan(query: CatalogQuery): LibraryPlan {
        if (query.world != MediaKind.Anime) return LibraryPlan.Unsupported
        if (query.genre != null || query.region != null || query.status != null) return LibraryPlan.Unsupported

        // All three routes are built up front even when the category ends up Unsupported; building
        // one has no side effects.
        val series = route("series", query.year, movies = false)
        val movies = route("movies", query.year, movies = true)
        val special = route("specials", query.year, movies = null)

        return when (query.category) {
            CatalogCategory.ALL -> LibraryPlan.Routes(listOf(series, movies, special))
            CatalogCategory.SERIES -> LibraryPlan.Routes(listOf(series))
            CatalogCategory.MOVIES -> LibraryPlan.Routes(listOf(movies))
            else -> LibraryPlan.Unsupported
        }
    }

    /**
     * The key combines base and year and writes a missing year as y0: "movies" with 2021 gives
     * "animeslayer:movies:y2021", and with no year it gives "animeslayer:movies:y0". The movies
     * flag picks one of three fixed display names and is passed through, with null marking the
     * specials route.
     */
    private fun route(base: String, year: Int?, movies: Boolean?): LibraryRoute = LibraryRoute(
        providerId = providerId,
        key = "animeslayer:$base:y${year ?: 0}",
        name = when (movies) {
            true -> "\u0623\u0641\u0644\u0627\u0645"
            false -> "\u0645\u0633\u0644\u0633\u0644\u0627\u062a"
            null -> "\u0623\u0648\u0641\u0627 \u0648\u062d\u0644\u0642\u0627\u062a \u062e\u0627\u0635\u0629"
        },
        path = AnimeSlayerProvider.listingPath(base, year),
        kind = MediaKind.Anime,
        movies = movies,
    )

    /**
     * Only series and movies are offered as landing routes, never specials, and other worlds get
     * none.
     */
    override fun landingRoutes(world: MediaKind): List<Pair<LibraryRoute, CatalogCategory>> =
        if (world != MediaKind.Anime) emptyList() else listOf(
            route("series", null, movies = false) to CatalogCategory.SERIES,
            route("movies", null, movies = true) to CatalogCategory.MOVIES,
        )

    /** Year and category filter options from the local index. */
    override fun facets(world: MediaKind): LibraryFacets = if (world != MediaKind.Anime) LibraryFacets() else
        LibraryFacets(
            years = index.years(),
            categories = listOf(CatalogCategory.SERIES, CatalogCategory.MOVIES),
        )
}
