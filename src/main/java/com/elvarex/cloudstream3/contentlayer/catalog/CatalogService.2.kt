package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSectionPage
import com.elvarex.cloudstream3.contentlayer.cartoons.CartoonCatalog
import com.elvarex.cloudstream3.contentlayer.regional.RegionalCatalog
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class CatalogService(
    private val classifier: SectionClassifier,
    private val timeSource: TimeSource,
    private val libraries: LibraryCatalog,
    private val landingSoftDeadlineMs: Long,
    private val landingFirstPaintMs: Long,
    private val regional: RegionalCatalog?,
    private val cartoons: CartoonCatalog?,
) {
    suspend fun landing(world: MediaKind, forceRefresh: Boolean): CatalogLanding = coroutineScope {
        val start = timeSource.markNow()
        if (forceRefresh) invalidate()
        // Home sections and library routes of the providers both feed the lanes.
        val homeProviders = homeProviders(world, emptySet())
        val sections = listSections(homeProviders, world)
        val libraryProviders = libraryProviders(world, emptySet())
        // A provider with no entry in the libraries, or no landing routes for this world, adds no
        // routes.
        val routes = libraryProviders.flatMap { provider ->
            libraries.of(provider.providerId)
                ?.landingRoutes(world)
                .orEmpty()
                .map { (route, category) -> Triple(provider, route, category) }
        }

        val sectionJobs = sections.map { (provider, section) ->
            Work(provider) { fetchSection(provider, section) }
        }
        val routeJobs = routes.map { (provider, route, _) ->
            Work(provider) { fetchRoute(provider, route) }
        }
        val works = sectionJobs + routeJobs

        fun hasBody(work: Work<ProviderHomeSectionPage?>): Boolean =
            work.result?.rows.orEmpty().any { it.hits.isNotEmpty() }

        // Stop waiting early once the first-paint time has passed and some
        // work has already produced hits.
        runWithin(landingSoftDeadlineMs, works) {
            // The predicate stays false until the first-paint time has passed, even if hits
            // already exist; after that, one job with a non-empty row is enough to stop waiting
            // before the soft deadline.
            start.elapsedNow().inWholeMilliseconds >= landingFirstPaintMs &&
                works.any(::hasBody)
        }

        val failed = mutableSetOf<String>()
        val pending = mutableSetOf<String>()
        val hits = mutableMapOf<String, MutableList<Pair<CatalogSource, List<ProviderSearchHit>>>>()
        // Rows are grouped by lane key, so matching rows of different providers share a lane.
        for ((source, work) in sections.zip(sectionJobs)) {
            val (provider, section) = source
            // An unfinished job marks its provider pending, not failed. Only a finished job with a
            // null page counts as a failure.
            if (!work.done) {
                pending += provider.displayName
                continue
            }
            val page = work.result
            if (page == null) {
                failed += provider.displayName
                continue
            }
            ExplicitContentPolicy.observeRows(section.name, page.rows)
            for (row in page.rows) {
                val classified = classifier.classify(
                    provider.providerId,
                    row.name.ifBlank { section.name },
                    world,
                )
                val matched = ofWorld(row.hits, world)
                Log.i(
                    "ContentLayer.Catalog",
                    "Row provider=${provider.displayName} section='${section.name}' " +
                        "row='${row.name}' -> ${classified.category}" +
                        (classified.genre?.let { "/$it" }.orEmpty()) +
                        (if (classified.ignored) " (ignored)" else "") +
                        " hits=${row.hits.size} world=${matched.size} hasNext=${page.hasNext}",
                )
                // Ignored rows and rows with no hits for this world never create a lane, so they
                // do not count toward contributors either.
                if (classified.ignored || matched.isEmpty()) continue

                val source = CatalogSource(
                    providerId = provider.providerId,
                    providerName = provider.displayName,
                    section = section,
                    rowName = row.name,
                    classification = classified,
                )
                // Lanes are keyed by classification plus row name. Sections are handled before
                // routes, so when a section and a route share a key, the section's source comes
                // first in the list.
                hits.getOrPut(classified.laneKey(row.name)) { mutableListOf() }.add(source to matched)
            }
        }

        for ((source, work) in routes.zip(routeJobs)) {
            val (provider, route, category) = source
            if (!work.done) {
                pending += provider.displayName
                continue
            }
            val page = work.result
            if (page == null) {
                failed += provider.displayName
                continue
            }
            val routeHits = ofWorld(page.rows.flatMap { row -> row.hits }, world)
            Log.i(
                "ContentLayer.Catalog",
                "Route lane provider=${provider.displayName} route=${route.key} " +
                    "-> $category hits=${routeHits.size}",
            )
            if (routeHits.isEmpty()) continue
            val classification = SectionClassifier.Result(category)
            val routeSource = CatalogSource(
                providerId = provider.providerId,
                providerName = provider.displayName,
                section = page.section,
                rowName = route.name,
                classification = classification,
            )
            hits.getOrPut(classification.laneKey(route.name)) { mutableListOf() }
                .add(routeSource to routeHits)
        }

        // Providers that are still pending are not reported as failed.
        failed.removeAll(pending)

        // Category, genre, title and region come from the first source added under each key. Lanes
        // whose merged items come out empty are dropped.
        val lanes = hits.map { (provider, rows) ->
            CatalogLane(
                key = provider,
                category = rows.first().first.classification.category,
                genre = rows.first().first.classification.genre,
                title = rows.first().first.rowName,
                items = merge(rows.flatMap { it.second }),
                sources = rows.map { it.first },
                region = rows.first().first.classification.region,
            )
        }.filter { it.items.isNotEmpty() }.toMutableList()

        // Anime without a movies lane gets a synthesized one once enough films have surfaced.
        val movies =
            if (world == MediaKind.Anime && lanes.none { it.category == CatalogCategory.MOVIES }) {
                // The films are taken from the hits of every kept row and route, merged across
                // lanes.
                merge(hits.values.flatten().flatMap { it.second })
                    .filter { isMovieType(it.mediaTypeLabel) }
            } else {
                emptyList()
            }
        // At least three films are needed. With two, no movies lane is added.
        if (movies.size >= 3) {
            lanes += CatalogLane(
                key = CatalogCategory.MOVIES.key,
                category = CatalogCategory.MOVIES,
                genre = null,
                title = "",
                items = movies,
                sources = emptyList(),
                isSynthesized = true,
            )
        }

        // Lanes sort by category, then by region, with a null region sorting as ordinal 0. The
        // insertion index breaks ties, so equal lanes keep the order in which they were built.
        val orderedLanes = lanes.withIndex()
            .sortedWith(
                compareBy(
                    { it.value.category.ordinal },
                    { it.value.region?.ordinal ?: 0 },
                    { it.index },
                ),
            )
            .map { it.value }
        // Library facets are added to the facets derived from the lanes.
        val library = libraryFacets(world, emptySet())
        val facets = facetsOf(orderedLanes).plus(library)
        val discovery = discoveryGroups(world, orderedLanes, library)
        val elapsed = start.elapsedNow().inWholeMilliseconds
        Log.i(
            "ContentLayer.Catalog",
            "Landing world=$world providers=${homeProviders.map { it.displayName }} " +
                "sections=${sections.size} " +
                "routes=${routes.size} " +
                "lanes=${orderedLanes.map { "${it.key}:${it.items.size}" }} " +
                "discovery=${discovery.map { "${it.kind}:${it.tiles.size}" }} " +
                "failed=$failed pending=$pending ms=$elapsed",
        )
        // Home providers come before route providers, and the first entry per provider id is kept.
        // A provider is listed only if at least one of its sources landed in a lane.
        val contributors = (homeProviders + routes.map { it.first })
            .distinctBy { it.providerId }
            .filter { hits.values.flatten().any { (source, _) -> source.providerId == it.providerId } }
            .map { it.displayName }
        CatalogLanding(
            world = world,
            lanes = orderedLanes,
            facets = facets,
            providers = contributors,
            failedProviders = failed.toList(),
            elapsedMs = elapsed,
            discovery = discovery,
            pendingProviders = pending.toList(),
        )
    }

    suspend fun browse(query: CatalogQuery): CatalogPage {
        val collection = query.collection
        if (collection != null) {
            val page = CatalogPage(
                query = query,
                items = emptyList(),
                hasNext = false,
                facets = CatalogFacets(),
                failedProviders = emptyList(),
                elapsedMs = 0L,
            )
            // Collection queries never reach the providers. If the matching catalog is absent, the
            // result is an empty page with hasNext false.
            return when {
                collection.regional -> regional?.let { catalog ->
                    withContext(Dispatchers.Default) { catalog.browse(query) }
                } ?: page
                else -> cartoons?.let { catalog ->
                    withContext(Dispatchers.Default) { catalog.browse(query) }
                } ?: page
            }
        }
        return browseProviders(query)
    }

    /**
     * Both fields are volatile so that values written from other coroutines are visible when the
     * landing reads them after waiting.
     */
    private class Work<T>(
        val provider: ContentProvider,
        val block: suspend () -> T,
    ) {
        @Volatile
        var result: T? = null
            set(value) {
                field = value
            }

        @Volatile
        var done: Boolean = false
            set(value) {
                field = value
            }
    }

    companion object {
        /**
         * The match is exact and case-sensitive, and a null label is never a movie.
         */
        fun isMovieType(label: String?): Boolean =
            label == "AnimeMovie" || label == "Movie"
    }
}
