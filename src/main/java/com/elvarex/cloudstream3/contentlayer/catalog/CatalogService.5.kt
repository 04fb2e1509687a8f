/*
 * Turns provider results into catalog browsing data for one media world. It merges search hits
 * into unified content, ranks items within a section, and derives filter facets and discovery tile
 * groups. Provider work runs in parallel under a deadline through runWithin, and each Work holder
 * records whether its block finished and what it returned. browseFacets classifies first-page rows
 * into throwaway lanes and feeds them to facetsOf. Facets from provider libraries are gathered by
 * libraryFacets and combined with plus, and discoveryGroups joins lanes with library facets into
 * groups whose order depends on the world.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSectionPage
import com.elvarex.cloudstream3.contentlayer.ProviderSearchHit
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.normalize.DuplicateMatcher
import com.elvarex.cloudstream3.contentlayer.normalize.PlayableContent
import kotlinx.coroutines.coroutineScope

/**
 * When no libraries argument is given, the default is built eagerly with AppContext.get(), so
 * constructing the service that way needs the application context to be available.
 */
class CatalogService internal constructor(
    private val classifier: SectionClassifier,
    private val libraries: LibraryCatalog =
        CloudstreamLibraryCatalog(TrackLibraryRepositoryImpl(DataStoreContentLayerPrefsDataSource(AppContext.get()))),
) {
    /**
     * A page counts as exhausted exactly when nextPerCategory has no entries, so any category left
     * in the map means more can still be fetched.
     */
    open class CatalogPage internal constructor(
        val lanes: List<CatalogLane>,
        val nextPerCategory: Map<String, Int>,
    ) {
        fun isExhausted(): Boolean = nextPerCategory.isEmpty()
    }

    private class Work<T>(val provider: ContentProvider, val block: suspend () -> T) {
        @Volatile var done: Boolean = false
        @Volatile var result: T? = null
    }

    private suspend fun runWithin(deadlineMs: Long, jobs: List<Work<*>>, ready: (() -> Boolean)? = null) {
        // An empty job list returns at once without opening a scope or calling the dispatcher.
        if (jobs.isEmpty()) return

        // coroutineScope suspends until every child launched into this scope completes, and a
        // failing child cancels the others, so the dispatcher's coroutines cannot outlive this
        // call.
        coroutineScope {
            CatalogParallelDispatcher
                .run(scope = this, jobs = jobs, deadlineMs = deadlineMs, ready = ready)
        }
    }

    private fun merge(hits: List<ProviderSearchHit>): List<UnifiedContent> {
        // Prohibited hits are dropped before grouping, so they can never be folded into a merged
        // entry alongside allowed hits.
        val visible = hits.filter { !ExplicitContentPolicy.isProhibited(it) }
        // Grouping, conversion and visibility filtering happen in that order. For example, with
        // hits A, A' and B where B is prohibited and A and A' group together, the result is at
        // most one item.
        return DuplicateMatcher
            .group(visible)
            .map(DuplicateMatcher::toUnifiedContent)
            .let(PlayableContent::visible)
    }

    /**
     * Highest rank comes first. sortedWith is stable, so items with equal rank keep their input
     * order.
     */
    private fun orderWithin(items: List<UnifiedContent>, spec: SectionSpec): List<UnifiedContent> = items.sortedWith(compareByDescending { spec.rank(it) })

    /**
     * The facets that [lanes] support: their categories, genres, statuses,
     * regions and item years, plus the sorts those allow.
     */
    private fun facetsOf(lanes: List<CatalogLane>): CatalogFacets {
        // OTHER and GENRE never become category facets, and the rest follow enum declaration order
        // rather than lane order.
        val categories =
            lanes
                .map { it.category }
                .filter { it != CatalogCategory.OTHER && it != CatalogCategory.GENRE }
                .distinct()
                .sortedBy { it.ordinal }
        val genres =
            lanes
                .mapNotNull { it.genre }
                .distinct()
                .sortedBy { it.label }
        // A status is offered if any lane has its category, even an empty lane. discoveryGroups,
        // by contrast, requires items.
        val statuses = CatalogStatus.entries.filter { status -> lanes.any { it.category == status.category } }
        val regions =
            lanes
                .mapNotNull { it.region }
                .distinct()
                .sortedBy { it.ordinal }
        // Years are collected from every item of every lane, and YEAR_DESC is offered only when at
        // least one year is found.
        val gatheredYears = supportedYears(lanes.flatMap { it.items })
        return CatalogFacets(
            // Region is kept out of the category list here.
            categories = categories.filter { it != CatalogCategory.REGION },
            genres = genres,
            years = gatheredYears,
            sorts =
                listOfNotNull(
                    CatalogSort.DEFAULT,
                    CatalogSort.TITLE,
                    CatalogSort.YEAR_DESC.takeIf { gatheredYears.isNotEmpty() },
                ),
            regions = regions,
            statuses = statuses,
        )
    }

    /**
     * Adds the [library] facets to these facets. Years, categories, genres and
     * regions are unioned and de-duplicated; the year sort is offered only when
     * years exist.
     */
    private fun CatalogFacets.plus(
        library: LibraryFacets,
    ): CatalogFacets {
        // An empty library returns these facets unchanged, including their sorts.
        if (library.isEmpty) return this
        // Library categories are unioned as they are, without the REGION exclusion that facetsOf
        // applies.
        val categories = (categories + library.categories).distinct().sortedBy { it.ordinal }
        val years = (years + library.years).distinct().sortedDescending()
        val genres = (genres + library.genres).distinct().sortedBy { it.label }
        val regions = (regions + library.regions).distinct().sortedBy { it.ordinal }
        // Statuses are carried over from this, while sorts are rebuilt so that YEAR_DESC tracks
        // the merged year list.
        return copy(
            categories = categories,
            genres = genres,
            years = years,
            sorts = listOfNotNull(CatalogSort.DEFAULT, CatalogSort.TITLE, CatalogSort.YEAR_DESC.takeIf { years.isNotEmpty() }),
            regions = regions,
        )
    }

    private fun browseFacets(
        firstPages: List<ProviderHomeSectionPage>,
        world: MediaKind,
    ): CatalogFacets {
        // Rows that are not ignored by the classifier and still have hits in this world.
        val visible = buildList {
            for (page in firstPages) for (row in page.rows) {
                // A blank row name falls back to the section name for classification.
                val classified = classifier.classify(
                    page.section.providerId,
                    row.name.ifBlank { page.section.name },
                    world,
                )
                val hits = ofWorld(row.hits, world)
                if (!classified.ignored && hits.isNotEmpty()) add(classified to hits)
            }
        }
        // Each hit becomes its own single-member group, so duplicates across rows are not merged
        // here and each occurrence counts separately.
        val lanes = visible.map { (classified, hits) ->
            CatalogLane(
                key = classified.category.key,
                category = classified.category,
                genre = classified.genre,
                sectionName = "",
                items = hits.map { DuplicateMatcher.toUnifiedContent(DuplicateMatcher.MergeGroup(listOf(it))) },
                pagedCategories = emptyList(),
                region = classified.region,
            )
        }
        val facets = facetsOf(lanes)
        // Counts movie-typed items across all lanes, with repeats included. For example, lanes
        // holding 2 and 1 movies give a total of 3, which is enough for Anime to gain the Movies
        // tab.
        val total = lanes.sumOf { lane -> lane.items.count { isMovieType(it.mediaTypeLabel) } }
        // Anime gets a Movies tab when at least three items are movies.
        if (world == MediaKind.Anime && CatalogCategory.MOVIES !in facets.categories && total >= 3) {
            // MOVIES is re-sorted into ordinal position so the tab order matches facetsOf.
            return facets.copy(
                categories =
                    (facets.categories + CatalogCategory.MOVIES)
                        .sortedBy { it.ordinal },
            )
        }
        return facets
    }

    /**
     * The merged library facets of the providers [libraryProviders] returns for
     * [world] and [only]. Empty when none of them expose a library.
     */
    private suspend fun libraryFacets(
        world: MediaKind,
        only: Set<String>,
    ): LibraryFacets {
        // Providers whose library lookup returns null are skipped.
        val libs =
            libraryProviders(world, only).mapNotNull { libraries.of(it.providerId)?.facets(world) }
        if (libs.isEmpty()) return LibraryFacets()
        // Genres, regions and categories keep first-seen order, and years are put newest first.
        return LibraryFacets(
            genres = libs.flatMap { it.genres }.distinct(),
            regions = libs.flatMap { it.regions }.distinct(),
            years = libs.flatMap { it.years }.distinct().sortedDescending(),
            categories = libs.flatMap { it.categories }.distinct(),
        )
    }

    /**
     * The discovery groups for [world], built from [lanes] and [library]. Tiles
     * are de-duplicated by [DiscoveryTile.key]; only non-empty groups are
     * returned, in a per-world order.
     */
    private fun discoveryGroups(
        world: MediaKind,
        lanes: List<CatalogLane>,
        library: LibraryFacets,
    ): List<DiscoveryGroup> {
        // Builds a group whose tiles are de-duplicated by key.
        fun tiles(
            kind: DiscoveryKind,
            build: MutableList<DiscoveryTile>.() -> Unit,
        ): DiscoveryGroup {
            // distinctBy keeps the first tile built for each key, so a later tile with the same
            // key is discarded.
            val tiles = buildList(build).distinctBy { it.key }
            return DiscoveryGroup(kind, tiles)
        }

        // Genres from the library and from the lanes, de-duplicated.
        val genres =
            (library.genres + lanes.mapNotNull { it.genre })
                .distinct()
                .sortedBy { it.label }
        val genresGroup =
            tiles(DiscoveryKind.GENRE) {
                for (genre in genres) {
                    add(
                        DiscoveryTile(
                            kind = DiscoveryKind.GENRE,
                            // The key carries only the genre, not the world.
                            key = "genre:${genre.key}",
                            query = CatalogQuery(kind = world, category = CatalogCategory.GENRE, genre = genre),
                        ),
                    )
                }
            }
        val regionGroup =
            tiles(DiscoveryKind.REGION) {
                // Region tiles are not built for anime.
                if (world != MediaKind.Anime) {
                    // Only regions whose isTab is true become tiles, taken from both the library
                    // and the lanes.
                    val regions = (library.regions + lanes.mapNotNull { it.region }).distinct().filter { it.isTab }
                    for (region in regions.sortedBy { it.ordinal }) {
                        add(
                            DiscoveryTile(
                                kind = DiscoveryKind.REGION,
                                key = "region:${region.key}",
                                query = CatalogQuery(world, CatalogCategory.REGION, null, region = region),
                            ),
                        )
                    }
                }
            }
        // YEAR: one tile per library year.
        val yearGroup =
            tiles(DiscoveryKind.YEAR) {
                // Tiles follow the library's year order, which libraryFacets sorts newest first.
                for (year in library.years) {
                    add(
                        DiscoveryTile(
                            kind = DiscoveryKind.YEAR,
                            key = "year:$year",
                            query = CatalogQuery(kind = world, category = CatalogCategory.TOP, year = year),
                        ),
                    )
                }
            }
        // STATUS: only statuses whose lane on this page has items.
        val statusGroup =
            tiles(DiscoveryKind.STATUS) {
                // Statuses are visited in enum order. A status only gets a tile if some lane with
                // its category actually has items, which is stricter than the check in facetsOf.
                for (status in CatalogStatus.entries) {
                    if (lanes.any { it.category == status.category && it.items.isNotEmpty() }) {
                        add(
                            DiscoveryTile(
                                kind = DiscoveryKind.STATUS,
                                key = "status:${status.key}",
                                query =
                                    CatalogQuery(
                                        kind = world,
                                        category = CatalogCategory.TOP,
                                        lane = "status:${status.key}",
                                    ),
                            ),
                        )
                    }
                }
            }
        // TYPE: library categories that a lane on this page actually fills.
        val typesGroup =
            tiles(DiscoveryKind.TYPE) {
                for (category in library.categories) {
                    // A library category with no filled lane on this page is skipped.
                    if (lanes.none { it.category == category && it.items.isNotEmpty() }) continue
                    add(
                        DiscoveryTile(
                            kind = DiscoveryKind.TYPE,
                            key = "type:${category.key}",
                            query = CatalogQuery(kind = world, category = category),
                        ),
                    )
                }
            }
        // COLLECTION: non-empty lanes whose category the library lists; not for anime.
        val collectionGroup =
            tiles(DiscoveryKind.COLLECTION) {
                if (world != MediaKind.Anime) {
                    for (lane in lanes) {
                        // Two lanes sharing a key produce one tile, because tiles keeps only the
                        // first of them.
                        if (lane.category !in library.categories || lane.items.isEmpty()) continue
                        add(
                            DiscoveryTile(
                                kind = DiscoveryKind.COLLECTION,
                                key = "collection:${lane.key}",
                                query =
                                    CatalogQuery(kind = world, category = lane.category, lane = lane.key),
                            ),
                        )
                    }
                }
            }
        // Group order per world; empty groups are dropped.
        return when (world) {
            // The when has no else branch, so each new MediaKind value needs its own group list
            // here.
            MediaKind.Anime -> listOf(typesGroup, genresGroup, yearGroup, statusGroup)
            MediaKind.TvSeries -> listOf(regionGroup, genresGroup, yearGroup, statusGroup, collectionGroup)
            MediaKind.Movie -> listOf(regionGroup, genresGroup, yearGroup, collectionGroup)
        }.filter { it.tiles.isNotEmpty() }
    }

    /**
     * Only the exact labels "Movie" and "AnimeMovie" match; the comparison is case-sensitive, and
     * any other label counts as not a movie.
     */
    companion object {
        /** Whether a provider's media type label marks a movie. */
        fun isMovieType(label: String): Boolean = label == "Movie" || label == "AnimeMovie"
    }
}
