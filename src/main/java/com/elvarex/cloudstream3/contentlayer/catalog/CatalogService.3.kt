/*
 * Builds one browse page of a catalog by fanning network work out over content providers and
 * merging what arrives within soft deadlines. Each provider is planned once, either to page
 * through its home-feed sections or to walk its library routes. A first round fetches page one of
 * every section and route, classifies the painted rows and derives facets. A second round reads
 * each walk forward to the requested page. Section hits are then filtered by membership and year,
 * merged, filtered by title, sorted and logged. Walks and jobs hold the shared progress that
 * decides `hasNextPage`, failed providers and incomplete sources.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderSearchHit
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import kotlin.time.TimeSource
import kotlinx.coroutines.coroutineScope

class CatalogService(
    private val classifier: SectionClassifier,
    private val timeSource: TimeSource,
    private val libraries: LibraryCatalog,
    /** Soft deadline for the jobs that build one browse page. */
    private val browseSoftDeadlineMs: Long,
    /**
     * Earliest point at which a browse page may stop waiting because some
     * content has already arrived.
     */
    private val browseFirstPaintMs: Long,
) {
    companion object {
        /**
         * Exact, case-sensitive match on two labels, so a null or differently cased label is not a
         * movie.
         */
        fun isMovieType(label: String?): Boolean = label == "AnimeMovie" || label == "Movie"
    }

    /**
     * One unit of network work with its outcome, so a page can
     * classify providers that finished versus ones still in flight.
     */
    private class Work<T>(val provider: ContentProvider, val block: suspend () -> T) {
        /**
         * Read after the runs, so section providers whose first page never completed are reported
         * as incomplete sources.
         */
        @Volatile var done: Boolean = false
        /**
         * Stays null until the block returns a value, which is what the early-paint check tests.
         */
        @Volatile var result: T? = null
    }

    private suspend fun browseProviders(query: CatalogQuery): CatalogPage = coroutineScope {
        // Two marks: `started` feeds the reported build time, and `browseStarted` feeds every
        // deadline and first-paint check.
        val started = timeSource.markNow()
        val browseStarted = timeSource.markNow()
        // A page of 0 or -3 is treated as page 1, so the walk loops below always need at least one
        // page.
        val page = query.page.coerceAtLeast(1)
        val world = query.world

        val homeProviders = homeProviders(world, query.providers)
        val libraryProviders = libraryProviders(world, query.providers)
        // A provider in both lists is planned and walked only once.
        val catalogProviders = (homeProviders + libraryProviders).distinctBy { it.providerId }

        // Routing is decided once per provider: a provider either paints from
        // its home feed or walks its library routes, never both.
        val plans = catalogProviders.associate { provider ->
            provider.providerId to (libraries.of(provider.providerId)?.plan(query) ?: LibraryPlan.UseHome)
        }
        // Only home providers planned `UseHome` get sections, so a library-only provider whose
        // plan is `UseHome` gets neither sections nor walks.
        val useHome = homeProviders.filter { plans[it.providerId] == LibraryPlan.UseHome }
        // Providers routed to their library get one walk per route.
        val searchWalks = catalogProviders.flatMap { provider ->
            (plans[provider.providerId] as? LibraryPlan.Routes)?.routes.orEmpty()
                .map { route -> WalkProgress(provider, route.key, route = route) }
        }

        val sections = listSections(useHome, world)
        val sectionJobs = sections.map { (provider, section) ->
            Work(provider) { provider.listHomeSectionPage(section).getOrThrow() }
        }
        val searchJobs = searchWalks.map { walk ->
            Work(walk.provider) {
                // The check holds because every search walk is built with a route.
                walk.provider.listCatalogRoutePage(checkNotNull(walk.route).request, 1).getOrThrow()
            }
        }
        // Anime movies without routes never return early: whether a Movies
        // lane exists is only known once the sections have painted.
        val canPaintEarly =
            !(searchWalks.isEmpty() && world == MediaKind.Anime && query.category == CatalogCategory.MOVIES)
        // Evaluated repeatedly while the first round runs. It allows an early stop only after the
        // first-paint delay, and only once a section page or a route row with hits exists.
        val firstPaintOk = {
            canPaintEarly && browseStarted.elapsedNow().inWholeMilliseconds >= browseFirstPaintMs &&
                (sectionJobs.any { it.result != null } ||
                    searchJobs.any { job -> job.result?.rows?.any { it.hits.isNotEmpty() } == true })
        }
        // Both job lists share one soft deadline and one early-stop condition.
        runWithin(browseSoftDeadlineMs, sectionJobs + searchJobs, firstPaintOk)

        // Only section jobs that produced a result contribute rows, facets and classifications.
        val firstPages = sectionJobs.mapNotNull { it.result }
        firstPages.forEach { sectionPage ->
            ExplicitContentPolicy.observeRows(sectionPage.section.name, sectionPage.rows)
        }
        val painted = firstPages.flatMap { pageResult ->
            pageResult.rows.map { row ->
                classifier.classify(pageResult.section.providerId, row.name.ifBlank { pageResult.section.name }, world)
            }
        }
        // Anime movies with no painted Movies lane and no routes: every row is
        // accepted and the merged items are filtered by their type label.
        val moviesKnownEmpty = world == MediaKind.Anime && query.category == CatalogCategory.MOVIES &&
            painted.none { it.category == CatalogCategory.MOVIES } && searchWalks.isEmpty()

        // The first matching branch wins, so ignored results are rejected even for `ALL`. For
        // example, `GENRE` with genre "Action" keeps only `GENRE` results whose genre equals
        // "Action".
        fun resultMatches(result: SectionClassifier.Result, sectionType: String?): Boolean = when {
            result.ignored -> false
            query.category == CatalogCategory.ALL -> true
            query.category == CatalogCategory.MOVIES ->
                moviesKnownEmpty || result.category == CatalogCategory.MOVIES
            query.category == CatalogCategory.GENRE -> result.category == CatalogCategory.GENRE && result.genre == query.genre
            query.category == CatalogCategory.REGION -> result.category == CatalogCategory.REGION && result.region == query.region
            // `OTHER` matches on the lane key derived with the row's section type, not on the
            // category.
            query.category == CatalogCategory.OTHER -> result.laneKey(sectionType) == query.laneKey
            else -> result.category == query.category
        }

        val sectionWalks = sections.map { (provider, section) ->
            WalkProgress(provider, section.name, section)
        }
        val walks = orderWalks(catalogProviders, sectionWalks + searchWalks)

        // What is left of the soft deadline after the first pages, but never
        // less than 1.5s.
        val pageBudgetMs = (browseSoftDeadlineMs - browseStarted.elapsedNow().inWholeMilliseconds).coerceAtLeast(1_500L)
        val walkJobs = walks.map { walk ->
            Work(walk.provider) {
                // Reads the walk forward until it holds the requested page or runs dry.
                while (walk.pagesUsed < page && !walk.exhausted) {
                    // Pages are counted from one here; `pagesUsed` tracks how many pages have
                    // already been appended.
                    val next = walk.pagesUsed + 1
                    val route = walk.route
                    val hits = if (route != null) {
                        walk.provider.listCatalogRoutePage(route.request, next).getOrThrow().rows.flatMap { it.hits }
                    } else {
                        val section = checkNotNull(walk.section)
                        // Later section pages are filtered row by row with the same rules as the
                        // active category, passing the row name as the section type.
                        walk.provider.listHomeSectionPage(section, next).getOrThrow().rows
                            .filter { row ->
                                resultMatches(
                                    classifier.classify(section.providerId, row.name.ifBlank { section.name }, world),
                                    row.name,
                                )
                            }
                            .flatMap { it.hits }
                    }
                    // The first empty page stops this walk for good, and `hasNext` then no longer
                    // counts it.
                    if (hits.isEmpty()) walk.exhausted = true else walk.append(hits)
                }
            }
        }
        // Page indices are zero-based, so `page - 1` is the requested page; for page 3, index 2 is
        // checked.
        val pageReady = {
            browseStarted.elapsedNow().inWholeMilliseconds >= browseFirstPaintMs &&
                walks.any { it.page(page - 1)?.isNotEmpty() == true }
        }
        runWithin(pageBudgetMs, walkJobs, pageReady)

        // Filters other than the active category are checked by section
        // membership; a section hit must appear in every membership set.
        val memberships = mutableListOf<Set<Pair<String, String>>>()
        query.region?.let { region ->
            if (query.category != CatalogCategory.REGION && sectionWalks.isNotEmpty()) {
                // Each active non-category filter adds one set of provider-and-URL keys drawn from
                // matching sections.
                memberships.add(membership(sections, page, query) { c, _ ->
                    c.category == CatalogCategory.REGION && c.region == region
                })
            }
        }
        query.genre?.let { genre ->
            if (query.category != CatalogCategory.GENRE && sectionWalks.isNotEmpty()) {
                memberships.add(membership(sections, page, query) { c, _ ->
                    c.category == CatalogCategory.GENRE && c.genre == genre
                })
            }
        }
        query.status?.let { status ->
            if (query.category != status.category && sectionWalks.isNotEmpty()) {
                memberships.add(membership(sections, page, query) { c, _ ->
                    c.category == status.category
                })
            }
        }
        // A section hit passes only if its provider and URL are in every membership set, and its
        // year equals any requested year.
        val acceptHit = { hit: ProviderSearchHit ->
            val key = (hit.providerId to hit.url)
            memberships.all { key in it } && (query.year == null || hit.year == query.year)
        }
        // Route walks keep their own membership; only section hits are filtered.
        val merged = buildList<ProviderSearchHit> {
            // Merging goes page by page across all walks, so for page 2 the order is A p0, B p0, A
            // p1, B p1.
            for (index in 0 until page) {
                for (walk in walks) {
                    val hits = walk.page(index) ?: continue
                    // Route hits skip `acceptHit`, so neither membership nor the year filter
                    // applies to them.
                    addAll(if (walk.route != null) hits else hits.filter(acceptHit))
                }
            }
        }
        var content = merge(merged)
        // Without a Movies lane the rows were all accepted, so the merged items are narrowed to
        // movie type labels here.
        if (moviesKnownEmpty) content = content.filter { isMovieType(it.mediaTypeLabel) }

        // The optional text query filters the merged items by their folded titles.
        query.query?.trim()?.takeIf { it.isNotEmpty() }?.let { needle ->
            val folded = SectionClassifier.fold(needle).trim()
            // An item matches if any non-null title, folded the same way as the needle, contains
            // it.
            content = content.filter { item ->
                sequenceOf(item.titles.display, item.titles.english, item.titles.arabic, item.titles.romaji).filterNotNull()
                    .any { SectionClassifier.fold(it).contains(folded) }
            }
        }

        content = when (query.sort) {
            CatalogSort.DEFAULT -> content
            CatalogSort.TITLE -> content.sortedBy { it.titles.display }
            // Sorting on `year == null` first puts items without a year last, for example 2021,
            // 2019, then null.
            CatalogSort.YEAR_DESC ->
                content.sortedWith(compareBy<UnifiedContent> { it.year == null }.thenByDescending { it.year })
        }

        val unfinished = walks.filterNot { it.finished }
        // Sections and their first-page jobs are paired by position, since both lists come from
        // the same `sections` order.
        val pendingSections = sections.zip(sectionJobs).filterNot { (_, work) -> work.done }
        val pending = unfinished.map { it.provider.displayName }.distinct() +
            pendingSections.map { (section, _) -> section.first.displayName }.distinct()
        // A provider that is still pending is not also reported as failed.
        val failed = walks.filter { it.failed }.map { it.provider.displayName }.distinct() - pending.toSet()
        // More pages are offered while any walk has not yet hit an empty page.
        val hasNext = walks.any { !it.exhausted }
        val facets = browseFacets(firstPages, world)
        val library = libraryFacets(world, query.providers)
        val allFacets = facets.plus(library)
        val buildTimeMs = started.elapsedNow().inWholeMilliseconds
        val walkSummary = walks.map { walk ->
            val exhaustedMark = if (walk.exhausted) "x" else ""
            // The marks read "x" for an exhausted walk and an ellipsis for an unfinished one, for
            // example "Prov/Popular:p2x".
            val pendingMark = if (!walk.finished) "\u2026" else ""
            "${walk.provider.displayName}/${walk.label}:p${walk.pagesUsed}$exhaustedMark$pendingMark"
        }
        // Logs only each plan's class name per provider ID, such as `UseHome` or `Routes`.
        val planTypes = plans.mapValues { it.value::class.simpleName }
        Log.i(
            "ContentLayer.Catalog",
            "Browse key='${query.cacheKey}' page=$page items=${content.size} raw=${merged.size}" +
                " hasNext=$hasNext walks=$walkSummary plans=$planTypes failed=$failed pending=${pending.distinct()}" +
                " ms=$buildTimeMs",
        )
        // `incompleteSources` is de-duplicated again because the same name can appear as both an
        // unfinished walk and a pending section.
        CatalogPage(
            request = query,
            items = content,
            hasNextPage = hasNext,
            facets = allFacets,
            failedProviders = failed,
            buildTimeMs = buildTimeMs,
            incompleteSources = pending.distinct(),
        )
    }
}
