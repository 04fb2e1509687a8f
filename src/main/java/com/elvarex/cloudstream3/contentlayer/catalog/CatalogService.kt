/*
 * Builds two catalog views from provider content: a landing page of lanes, and paged browse
 * results filtered by category, genre, region, status, year and text. Both views pick providers
 * from the registry and wrap each fetch in a Work. runWithin waits for the work up to a soft
 * deadline, and may stop sooner once a first-paint test passes. After that only finished work is
 * read, and unfinished providers are reported as pending, not failed. Every provider page is
 * loaded through cachedPage. cachedPage shares pageCache, inFlight and the per-provider semaphores
 * under cacheMutex, and it runs fetches in fetchScope. Browse reads sections and library routes
 * page by page into WalkProgress objects, then merges, de-duplicates and filters the hits.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSection
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSectionPage
import com.elvarex.cloudstream3.contentlayer.ProviderSearchHit
import com.elvarex.cloudstream3.contentlayer.cartoons.CartoonCatalog
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.normalize.DuplicateMatcher
import com.elvarex.cloudstream3.contentlayer.normalize.PlayableContent
import com.elvarex.cloudstream3.contentlayer.regional.RegionalCatalog
import com.elvarex.cloudstream3.contentlayer.registry.ContentProviderRegistry
import com.elvarex.cloudstream3.contentlayer.registry.SourceProfiles
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The soft deadlines cap how long landing and browse wait for their work. The first-paint times
 * are the earliest points at which they may stop sooner, once some work already has results.
 * sectionTimeoutMs limits each single page load. pageTtl limits how long a loaded page is reused.
 */
class CatalogService(
    private val registry: ContentProviderRegistry = ContentProviderRegistry.shared,
    private val classifier: SectionClassifier = SectionClassifier(),
    private val sectionTimeoutMs: Long = 20_000L,
    private val pageTtl: Duration = 10.minutes,
    internal val timeSource: TimeSource = TimeSource.Monotonic,
    private val perProviderConcurrency: Int = 4,
    private val libraries: LibraryCatalog = LibraryCatalog.EMPTY,
    private val landingSoftDeadlineMs: Long = 7_000L,
    private val landingFirstPaintMs: Long = 2_500L,
    private val browseSoftDeadlineMs: Long = 8_000L,
    private val browseFirstPaintMs: Long = 2_500L,
    fetchContext: CoroutineContext = Dispatchers.IO,
    val regional: RegionalCatalog? = null,
    val cartoons: CartoonCatalog? = null,
) {

    /**
     * A loaded page and the time mark taken when it was stored. cachedPage compares the mark's age
     * against pageTtl.
     */
    internal class Cached(val page: ProviderHomeSectionPage, val at: TimeMark)
    /**
     * Page fetches are started in this scope rather than in the caller's scope. A caller that
     * stops waiting therefore does not cancel a fetch that other callers share, and the result can
     * still be cached. SupervisorJob keeps one failed fetch from cancelling the others.
     */
    private val fetchScope = CoroutineScope(SupervisorJob() + fetchContext)

    /**
     * Guards pageCache, inFlight and semaphores, which are all plain HashMaps. Every read and
     * write of them in this file happens inside withLock.
     */
    internal val cacheMutex = Mutex()
    /**
     * Keyed by the strings that sectionPage and routePage build. An expired entry is only removed
     * when cachedPage reads it.
     */
    internal val pageCache = HashMap<String, Cached>()
    /**
     * Holds one Deferred per key while its fetch runs. The fetch's finally block removes it, so
     * later callers either hit pageCache or start a new fetch.
     */
    internal val inFlight = HashMap<String, Deferred<ProviderHomeSectionPage?>>()
    /**
     * One semaphore per providerId, created on first use with perProviderConcurrency permits. The
     * entry is kept for the life of the service.
     */
    private val semaphores = HashMap<String, Semaphore>()

    /**
     * Clears only stored pages. Fetches still in inFlight keep running and store their pages when
     * they finish, so a page can reappear right after a clear.
     */
    suspend fun invalidate() {
        cacheMutex.withLock { pageCache.clear() }
    }

    /**
     * Returns at once. The clear runs later in fetchScope, so a fetch started right after this
     * call can still hit the old cache.
     */
    fun invalidateNow() {
        fetchScope.launch { invalidate() }
    }

    /**
     * Fetches every home section and every landing route of the world's providers in parallel. It
     * waits up to landingSoftDeadlineMs, then groups the hits of finished work into lanes by lane
     * key. It also adds an Anime movies lane when needed, and orders the lanes. The facets and
     * discovery groups are built from those lanes plus the library facets.
     */
    suspend fun landing(world: MediaKind, forceRefresh: Boolean): CatalogLanding = coroutineScope {
        val start = timeSource.markNow()
        // The cache is cleared before any fetch starts, so the pages below are loaded fresh. A
        // fetch for the same key that is still in flight is joined, not restarted.
        if (forceRefresh) invalidate()
        // Home sections and library routes of the providers both feed the lanes.
        val homeProviders = homeProviders(world, emptySet())
        // listSections runs every provider's homeSections call in turn, before any page fetch
        // starts.
        val sections = listSections(homeProviders, world)
        val libraryProviders = libraryProviders(world, emptySet())
        // A provider without a library, or one whose library gives no landing routes for this
        // world, adds no triples here.
        val routes = libraryProviders.flatMap { provider ->
            libraries.of(provider.providerId)
                ?.landingRoutes(world)
                .orEmpty()
                .map { (route, category) -> Triple(provider, route, category) }
        }

        // The loops below pair sections with sectionJobs using zip, so both lists must keep the
        // same order and length.
        val sectionJobs = sections.map { (provider, section) ->
            Work(provider) { sectionJobPage(provider, section) }
        }
        // Kept in the same order as routes, for the same zip pairing.
        val routeJobs = routes.map { (provider, route, _) ->
            Work(provider) { routeJobPage(provider, route) }
        }
        // Combined only so runWithin can wait on all of them. The results are read back through
        // the two separate lists.
        val works = sectionJobs + routeJobs

        // A result counts as a body only if at least one of its rows has a hit. A non-null page
        // with empty rows does not count.
        fun hasBody(work: Work<ProviderHomeSectionPage?>): Boolean =
            work.result?.rows.orEmpty().any { it.hits.isNotEmpty() }

        // Stop waiting early once the first-paint time has passed and some
        // work has already produced hits.
        runWithin(landingSoftDeadlineMs, works) {
            // Worked example: with the 2,500 ms first-paint time and the 7,000 ms deadline, a
            // route that has hits by 3,000 ms ends the wait at about 3,000 ms. At 2,000 ms the
            // same route would not end it.
            start.elapsedNow().inWholeMilliseconds >= landingFirstPaintMs &&
                works.any(::hasBody)
        }

        // Providers are tracked by display name. One provider can land in both sets through
        // different sections; the overlap is removed from failed further down.
        val failed = mutableSetOf<String>()
        val pending = mutableSetOf<String>()
        // Maps a lane key to each source that feeds it, together with that source's hits of this
        // world.
        val hits = mutableMapOf<String, MutableList<Pair<CatalogSource, List<ProviderSearchHit>>>>()
        // Rows are grouped by lane key, so matching rows of different providers share a lane.
        for ((source, work) in sections.zip(sectionJobs)) {
            val (provider, section) = source
            // A section still running at the deadline adds nothing here. Its provider is only
            // marked pending.
            if (!work.done) {
                pending += provider.displayName
                continue
            }
            val page = work.result
            // Finished work with a null page marks its provider as failed for this landing.
            if (page == null) {
                failed += provider.displayName
                continue
            }
            ExplicitContentPolicy.observeRows(section.name, page.rows)
            for (row in page.rows) {
                // A row with a blank name is classified under its section's name instead.
                val classified = classifier.classify(
                    provider.providerId,
                    row.name.ifBlank { section.name },
                    world,
                )
                // Only hits of the requested world are kept. For Movie, season pages are also
                // removed.
                val matched = ofWorld(row.hits, world)
                Log.i(
                    "ContentLayer.Catalog",
                    "Row provider=${provider.displayName} section='${section.name}' " +
                        "row='${row.name}' -> ${classified.category}" +
                        (classified.genre?.let { "/$it" }.orEmpty()) +
                        (if (classified.ignored) " (ignored)" else "") +
                        " hits=${row.hits.size} world=${matched.size} hasNext=${page.hasNext}",
                )
                // Ignored rows and rows with no hits in this world are skipped after they are
                // logged, so they create no lane.
                if (classified.ignored || matched.isEmpty()) continue

                val source = CatalogSource(
                    providerId = provider.providerId,
                    providerName = provider.displayName,
                    section = section,
                    rowName = row.name,
                    classification = classified,
                )
                // Rows from any provider with the same lane key join one lane. Their hits are
                // merged later.
                hits.getOrPut(classified.laneKey(row.name)) { mutableListOf() }.add(source to matched)
            }
        }

        // Route pages skip the classifier. Each one becomes a single source whose category is
        // fixed by the library's landing route.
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
            // All rows of a route page are flattened into one list, because a route feeds one
            // lane.
            val routeHits = ofWorld(page.rows.flatMap { row -> row.hits }, world)
            Log.i(
                "ContentLayer.Catalog",
                "Route lane provider=${provider.displayName} route=${route.key} " +
                    "-> $category hits=${routeHits.size}",
            )
            if (routeHits.isEmpty()) continue
            // The classification carries only the route's category, so the lane key depends on
            // that category and the route's name.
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

        // The map key here is the lane key. Category, genre, title and region come from the first
        // source added to each lane. Section rows are added before route rows, so a section row's
        // name wins as the title. A lane whose merge leaves no items is dropped.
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
                // Every hit from every lane is merged again, and only items labelled Movie or
                // AnimeMovie are kept. For example, four merged AnimeMovie items give a derived
                // lane, while two do not.
                merge(hits.values.flatten().flatMap { it.second })
                    .filter { isMovieType(it.mediaTypeLabel) }
            } else {
                emptyList()
            }
        // The derived lane needs at least MIN_DERIVED_LANE (3) movie items.
        if (movies.size >= MIN_DERIVED_LANE) {
            // A derived lane has no sources and an empty title. Its key is the plain MOVIES
            // category key.
            lanes += CatalogLane(
                key = CatalogCategory.MOVIES.key,
                category = CatalogCategory.MOVIES,
                genre = null,
                title = "",
                items = movies,
                sources = emptyList(),
                derived = true,
            )
        }

        // Lanes are sorted by category ordinal, then by region ordinal, with no region counting as
        // 0. Ties keep their build order. So two lanes of the same category, with no region and in
        // insertion order, keep that order.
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
        // Lane facets come first, then the library facets are unioned in through plus.
        val facets = facetsOf(orderedLanes).plus(library)
        // Discovery tiles use the sorted lanes, so the collection tiles follow lane order.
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
        // Lists home providers, then route providers, de-duplicated by id. A provider is kept only
        // if at least one of its sources reached a lane key.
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

    /**
     * A query with a collection goes to the regional or the cartoon catalog on the Default
     * dispatcher. If that catalog is not configured, the result is an empty page with no next
     * page. Any other query walks the providers.
     */
    suspend fun browse(query: CatalogQuery): CatalogPage {
        val collection = query.collection
        if (collection != null) {
            // The fallback page: no items, no facets, no failures and zero elapsed time.
            val page = CatalogPage(
                query = query,
                items = emptyList(),
                hasNext = false,
                facets = CatalogFacets(),
                failedProviders = emptyList(),
                elapsedMs = 0L,
            )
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
     * A unit of work for runWithin, tied to its provider. Code in this file only reads result and
     * done after waiting: done is true and result is null means failed, and done is false means
     * pending.
     */
    internal class Work<T>(
        val provider: ContentProvider,
        val block: suspend () -> T,
    ) {
        @Volatile
        var result: T? = null
            set(value) {
                field = value
            }

        /**
         * Read separately from result, because a finished work can still hold a null result.
         */
        @Volatile
        var done: Boolean = false
            set(value) {
                field = value
            }
    }

    /**
     * First fetches page one of every home section and library route, to decide what paints and
     * which facets apply. It then walks sections and routes up to the requested page and applies
     * the membership, year, text and sort filters. Items from all pages up to the requested one
     * are returned together, not just that page.
     */
    private suspend fun browseProviders(query: CatalogQuery): CatalogPage = coroutineScope {
        val started = timeSource.markNow()
        val browseStarted = timeSource.markNow()
        // query.page is 1-based and made at least 1. WalkProgress page indices are 0-based, so
        // page n is read at index n - 1.
        val page = query.page.coerceAtLeast(1)
        val world = query.world

        val homeProviders = homeProviders(world, query.providers)
        val libraryProviders = libraryProviders(world, query.providers)
        // Home providers come first. This order decides the walk order later through orderWalks.
        val catalogProviders = (homeProviders + libraryProviders).distinctBy { it.providerId }

        // Routing is decided once per provider: a provider either paints from
        // its home feed or walks its library routes, never both.
        val plans = catalogProviders.associate { provider ->
            provider.providerId to (libraries.of(provider.providerId)?.plan(query) ?: LibraryPlan.UseHome)
        }
        // A provider whose library plans routes is left out of the home sections, so its home feed
        // is never fetched here.
        val useHome = homeProviders.filter { plans[it.providerId] == LibraryPlan.UseHome }
        // Providers routed to their library get one walk per route.
        val searchWalks = catalogProviders.flatMap { provider ->
            (plans[provider.providerId] as? LibraryPlan.Routes)?.routes.orEmpty()
                .map { route -> WalkProgress(provider, route.key, route = route) }
        }

        // listSections runs every provider's homeSections call in turn, before any page fetch
        // starts.
        val sections = listSections(useHome, world)
        val sectionJobs = sections.map { (provider, section) ->
            Work(provider) { fetchSectionPage(provider, section) }
        }
        // Each route walk gets one first-page fetch here, before the full walks below.
        val searchJobs = searchWalks.map { walk ->
            Work(walk.provider) {
                fetchRoutePage(walk)
            }
        }
        // Anime movies without routes never return early: whether a Movies
        // lane exists is only known once the sections have painted.
        val canPaintEarly =
            !(searchWalks.isEmpty() && world == MediaKind.Anime && query.category == CatalogCategory.MOVIES)
        // Any finished section counts, even one with empty rows. A route counts only once one of
        // its rows has a hit.
        val firstPaintOk = {
            canPaintEarly && browseStarted.elapsedNow().inWholeMilliseconds >= browseFirstPaintMs &&
                (sectionJobs.any { it.result != null } ||
                    searchJobs.any { job -> job.result?.rows?.any { it.hits.isNotEmpty() } == true })
        }
        // Both lists are waited on together under browseSoftDeadlineMs.
        runWithin(browseSoftDeadlineMs, sectionJobs + searchJobs, firstPaintOk)

        // Sections that did not finish in time add nothing to the painted classifications or to
        // the facets.
        val firstPages = sectionJobs.mapNotNull { it.result }
        firstPages.forEach { sectionPage ->
            ExplicitContentPolicy.observeRows(sectionPage.section.name, sectionPage.rows)
        }
        // One classification per row of each finished first page. Blank row names fall back to the
        // section's name.
        val painted = firstPages.flatMap { pageResult ->
            pageResult.rows.map { row ->
                classifier.classify(pageResult.section.providerId, row.name.ifBlank { pageResult.section.name }, world)
            }
        }
        // Anime movies with no painted Movies lane and no routes: every row is
        // accepted and the merged items are filtered by their type label.
        val moviesKnownEmpty = world == MediaKind.Anime && query.category == CatalogCategory.MOVIES &&
            painted.none { it.category == CatalogCategory.MOVIES } && searchWalks.isEmpty()

        // The second argument is the raw row name. For OTHER, it feeds laneKey, so a row matches
        // only when its computed lane key equals query.laneKey.
        fun resultMatches(result: SectionClassifier.Result, sectionType: String): Boolean = when {
            result.ignored -> false
            // ALL accepts every row that is not ignored.
            query.category == CatalogCategory.ALL -> true
            query.category == CatalogCategory.MOVIES ->
                moviesKnownEmpty || result.category == CatalogCategory.MOVIES
            // GENRE needs both the category and the exact genre from the query.
            query.category == CatalogCategory.GENRE -> result.category == CatalogCategory.GENRE && result.genre == query.genre
            // REGION needs both the category and the exact region from the query.
            query.category == CatalogCategory.REGION -> result.category == CatalogCategory.REGION && result.region == query.region
            query.category == CatalogCategory.OTHER -> result.laneKey(sectionType) == query.laneKey
            else -> result.category == query.category
        }

        // Each section gets a full walk, even when its first page was already fetched above. That
        // page is served again from pageCache, or joined while it is still in flight.
        val sectionWalks = sections.map { (provider, section) ->
            WalkProgress(provider, section.name, section)
        }
        // Walks are ordered by provider position, then kept in their input order, so section walks
        // come before route walks of the same provider.
        val walks = orderWalks(catalogProviders, sectionWalks + searchWalks)

        // What is left of the soft deadline after the first pages, but never
        // less than 1.5s.
        val pageBudgetMs = (browseSoftDeadlineMs - browseStarted.elapsedNow().inWholeMilliseconds).coerceAtLeast(MIN_WALK_MS)
        // The matcher passed in is resultMatches, so each section walk keeps only the rows that
        // fit the active category.
        val walkJobs = walks.map { walk ->
            Work(walk.provider) {
                // Reads the walk forward until it holds the requested page or runs dry.
                walkProviderSource(walk, page, world, query, ::resultMatches)
            }
        }
        // Ready once the first-paint time has passed and at least one walk has a non-empty page at
        // the requested index. For page 2, that means index 1.
        val pageReady = {
            browseStarted.elapsedNow().inWholeMilliseconds >= browseFirstPaintMs &&
                walks.any { it.page(page - 1)?.isNotEmpty() == true }
        }
        // This wait starts after the first wait ended, so the two deadlines add up rather than
        // overlap.
        runWithin(pageBudgetMs, walkJobs, pageReady)

        // Filters other than the active category are checked by section
        // membership; a section hit must appear in every membership set.
        val memberships = mutableListOf<Set<Pair<String, String>>>()
        query.region?.let { region ->
            if (query.category != CatalogCategory.REGION && sectionWalks.isNotEmpty()) {
                // A second set of section walks, up to the same page, that keeps only the rows of
                // the wanted region. The set is skipped when REGION is already the active
                // category, since resultMatches handles it there.
                memberships.add(membership(sections, page, query) { c, _ ->
                    c.category == CatalogCategory.REGION && c.region == region
                })
            }
        }
        query.genre?.let { genre ->
            if (query.category != CatalogCategory.GENRE && sectionWalks.isNotEmpty()) {
                // The same membership check for the genre filter, skipped when GENRE is the active
                // category.
                memberships.add(membership(sections, page, query) { c, _ ->
                    c.category == CatalogCategory.GENRE && c.genre == genre
                })
            }
        }
        query.status?.let { status ->
            if (query.category != status.category && sectionWalks.isNotEmpty()) {
                // The same check for the status filter, using the category that the status maps
                // to.
                memberships.add(membership(sections, page, query) { c, _ ->
                    c.category == status.category
                })
            }
        }
        // A hit passes only if its (providerId, url) pair is in every membership set and its year
        // matches the query's year. If there are no sets and no year, every hit passes.
        val acceptHit = { hit: ProviderSearchHit ->
            val key = (hit.providerId to hit.url)
            memberships.all { key in it } && (query.year == null || hit.year == query.year)
        }
        // Route walks keep their own membership; only section hits are filtered.
        val merged = buildList<ProviderSearchHit> {
            // Pages are read in page-major order: every walk's first page, then every walk's
            // second page, and so on. Within each page, walks keep orderWalks order.
            for (index in 0 until page) {
                for (walk in walks) {
                    // A walk that ended early has no page at this index and is skipped.
                    val hits = walk.page(index) ?: continue
                    // Route walks are not filtered by membership.
                    addAll(if (walk.route != null) hits else hits.filter(acceptHit))
                }
            }
        }
        // Hits from different walks that stand for the same title are grouped into one item here.
        var content = merge(merged)
        // With no Movies lane to walk, items labelled Movie or AnimeMovie are kept, whatever row
        // they came from.
        if (moviesKnownEmpty) content = content.filter { isMovieType(it.mediaTypeLabel) }

        // The optional text query filters the merged items by their folded titles.
        query.query?.trim()?.takeIf { it.isNotEmpty() }?.let { needle ->
            val folded = SectionClassifier.fold(needle).trim()
            // An item matches if its display, English, Arabic or romaji title contains the needle,
            // after both are folded the same way. Missing titles are skipped. A blank query does
            // no filtering.
            content = content.filter { item ->
                sequenceOf(item.titles.display, item.titles.english, item.titles.arabic, item.titles.romaji).filterNotNull()
                    .any { SectionClassifier.fold(it).contains(folded) }
            }
        }

        // DEFAULT keeps the merged order.
        content = when (query.sort) {
            CatalogSort.DEFAULT -> content
            // Sorts by display title as a plain string compare.
            CatalogSort.TITLE -> content.sortedBy { it.titles.display }
            CatalogSort.YEAR_DESC ->
                content.sortedWith(compareBy<UnifiedContent> { it.year == null }.thenByDescending { it.year })
        }

        // Walks that had not ended when the page budget ran out.
        val unfinished = walks.filterNot { it.finished }
        // First-page section fetches that did not finish in the first wait.
        val pendingSections = sections.zip(sectionJobs).filterNot { (_, work) -> work.done }
        // The combined list can name a provider twice, which is why it gets distinct again in the
        // log and the result.
        val pending = unfinished.map { it.provider.displayName }.distinct() +
            pendingSections.map { (section, _) -> section.first.displayName }.distinct()
        // A provider that is pending in any walk or section is not reported as failed.
        val failed = walks.filter { it.failed }.map { it.provider.displayName }.distinct() - pending.toSet()
        // More pages are offered while any walk is not exhausted. That includes walks still
        // running, and walks stopped at the requested page.
        val hasNext = walks.any { !it.exhausted }
        // Facets come only from the first pages, not from the deeper walks.
        val facets = browseFacets(firstPages, world)
        val library = libraryFacets(world, query.providers)
        val allFacets = facets.plus(library)
        val buildTimeMs = started.elapsedNow().inWholeMilliseconds
        // Each entry looks like Name/label:p3, with x added once the walk is exhausted and an
        // ellipsis while it is unfinished.
        val walkSummary = walks.map { walk ->
            val exhaustedMark = if (walk.exhausted) "x" else ""
            val pendingMark = if (!walk.finished) "\u2026" else ""
            "${walk.provider.displayName}/${walk.label}:p${walk.pagesUsed}$exhaustedMark$pendingMark"
        }
        val planTypes = plans.mapValues { it.value::class.simpleName }
        Log.i(
            "ContentLayer.Catalog",
            "Browse key='${query.cacheKey}' page=$page items=${content.size} raw=${merged.size}" +
                " hasNext=$hasNext walks=$walkSummary plans=$planTypes failed=$failed pending=${pending.distinct()}" +
                " ms=$buildTimeMs",
        )
        CatalogPage(
            query = query,
            items = content,
            hasNext = hasNext,
            facets = allFacets,
            failedProviders = failed,
            elapsedMs = buildTimeMs,
            pendingProviders = pending.distinct(),
        )
    }
    /**
     * Keeps only hits whose media kind equals the world. For Movie, hits that DuplicateMatcher
     * treats as filed season pages are removed too.
     */
    private fun ofWorld(
        hits: List<ProviderSearchHit>,
        world: MediaKind,
    ): List<ProviderSearchHit> {
        // Movie walks may reach provider rows that only contain title-specific
        // season pages; those must not become Movies catalog entries.
        val matchingKind = hits.filter { hit -> hit.mediaKind == world }
        // Worlds other than Movie only need the kind filter.
        if (world != MediaKind.Movie) return matchingKind

        val withoutSeasonPages = DuplicateMatcher.withoutFiledSeasonPages(matchingKind)
        if (withoutSeasonPages.size != matchingKind.size) {
            // Used only for the log line. List minus set removes by equality, so every equal copy
            // is removed.
            val removed = matchingKind - withoutSeasonPages.toSet()
            Log.i(
                "ContentLayer.Catalog",
                "Season pages kept out of Movies: ${removed.map { "${it.providerName}:${it.titles.display}" }}",
            )
        }
        return withoutSeasonPages
    }
    /**
     * Walks of the first provider come first, and walks whose provider is not in the list come
     * last. Ties keep the input order. For example, with providers [a, b], the walks [b1, a1, b2]
     * become [a1, b1, b2].
     */
    private fun orderWalks(providers: List<ContentProvider>, walks: List<WalkProgress>): List<WalkProgress> {
        val providerPosition = providers.withIndex().associate { (index, provider) -> provider.providerId to index }
        return walks.withIndex()
            .sortedWith(compareBy(
                { providerPosition[it.value.provider.providerId] ?: Int.MAX_VALUE },
                { it.index },
            ))
            .map { it.value }
    }

    // Walks one home section page by page, collecting matching hits into the
    // progress entry.
    internal suspend fun walkHome(
        walk: WalkProgress,
        maxPage: Int,
        query: CatalogQuery,
        predicate: (SectionClassifier.Result, String) -> Boolean,
    ) {
        // The outcome is always recorded on the walk. end marks it exhausted, and only a failed
        // first page marks it failed.
        val provider = walk.provider
        val section = walk.section
        // A walk with no section ends at once, not marked as failed.
        if (section == null) {
            walk.end()
            return
        }
        // Holds every URL accepted so far in this walk, across all its pages.
        val seen = HashSet<String>()
        // Reaching maxPage without ending leaves the walk finished but not exhausted, so the
        // caller can still offer a next page.
        for (page in 1..maxPage) {
            // A missing page ends the walk. Only a miss on page 1 counts as a failure, because a
            // miss after some pages have loaded keeps what was collected.
            val response = sectionPage(provider, section, page) ?: run {
                walk.end(page == 1)
                return
            }
            ExplicitContentPolicy.observeRows(section.name, response.rows)
            // Rows are filtered by the caller's predicate before their hits are flattened, so
            // off-category rows add nothing.
            val accepted = response.rows
                .filter { row ->
                    predicate(
                        classifier.classify(
                            provider.providerId,
                            row.name.ifBlank { section.name },
                            query.world,
                        ),
                        row.name,
                    )
                }
                .flatMap { it.hits }
            val pageHits = ofWorld(accepted, query.world)
            // A page that brings no URL not already seen in this walk ends it.
            val unseen = pageHits.filter { seen.add(it.url) }
            if (page > 1) {
                Log.d(
                    "ContentLayer.Catalog",
                    "Walk provider=${provider.displayName} section='${section.name}' " +
                        "page=$page relevant=${pageHits.size} fresh=${unseen.size}",
                )
            }
            // This also ends the walk when a page loads but none of its rows match. Such a page is
            // not stored, so pagesUsed counts only useful pages.
            if (unseen.isEmpty()) {
                walk.end()
                return
            }
            walk.add(unseen)
            // A provider that reports no further page ends the walk after storing this one.
            if (!response.hasNext) {
                walk.end()
                return
            }
        }
        walk.finished = true
    }

    // Walks a library route page by page. Stops when there is no next page,
    // when a page brings nothing fresh, or after three pages in a row that
    // yield nothing of the wanted kind.
    internal suspend fun walkRoute(walk: WalkProgress, maxPage: Int, world: MediaKind) {
        // A walk with no route ends at once, not marked as failed.
        val route = walk.route ?: run { walk.end(); return }
        val seen = HashSet<String>()
        // Counts consecutive pages that brought new URLs but none of this world's kind.
        var zeroPages = 0
        for (page in 1..maxPage) {
            // A missing page ends the walk. Only a miss on page 1 counts as a failure.
            val response = routePage(walk.provider, route, page) ?: run {
                walk.end(page == 1)
                return
            }
            val hits = response.rows.flatMap { it.hits }
            // Variant source URLs of one title are the same provider result and
            // must not become duplicate entries. Compare URLs without the
            // fragment suffix.
            val fresh = hits.filter { seen.add(it.url.substringBefore('#')) }
            if (fresh.isEmpty()) {
                if (page > 1) {
                    // A repeated page is a normal end for some providers; keep
                    // it visible in the log.
                    Log.i(
                        "ContentLayer.Catalog",
                        "Route repeat/end provider=${walk.provider.displayName} " +
                            "route=${route.key} page=$page raw=${hits.size}",
                    )
                }
                walk.end()
                return
            }
            // A page with no relevant hits is still added as an empty page. This keeps page
            // indices in step with fetched pages, so page(index) matches the query's page number.
            val relevant = ofWorld(fresh, world)
            walk.add(relevant)
            if (relevant.isEmpty()) zeroPages += 1 else zeroPages = 0
            // For example, if pages 2, 3 and 4 each bring only hits of another kind, the walk ends
            // after page 4. A relevant page in between resets the count.
            if (zeroPages >= MAX_BARREN_PAGES || !response.hasNext) {
                walk.end()
                return
            }
        }
        // Reaching maxPage without ending leaves the walk finished but not exhausted, so the
        // caller can still offer a next page.
        walk.finished = true
    }

    // Walks the given sections like walkHome and returns the
    // (providerId, url) pairs of the hits collected.
    private suspend fun membership(
        sections: List<Pair<ContentProvider, ProviderHomeSection>>,
        maxPage: Int,
        query: CatalogQuery,
        predicate: (SectionClassifier.Result, String) -> Boolean,
    ): Set<Pair<String, String>> {
        // These walks are separate from the browse walks. Their pages mostly come from pageCache,
        // or join the same in-flight fetches.
        val progress = sections.map { (provider, section) -> WalkProgress(provider, section.name, section) }
        val works = progress.map { w ->
            Work(w.provider) { walkHome(w, maxPage, query, predicate) }
        }
        // There is no ready test, so the wait lasts until the walks end or MEMBERSHIP_DEADLINE_MS
        // (4,000 ms) passes.
        runWithin(MEMBERSHIP_DEADLINE_MS, works)
        // Every page a walk stored counts, including the pages of walks that did not finish in
        // time.
        return progress.flatMap { w -> (0 until w.pagesUsed).flatMap { w.page(it).orEmpty() } }
            .map { it.providerId to it.url }.toHashSet()
    }

    /**
     * With no jobs it returns at once. Otherwise the dispatcher gets a fresh child scope, and
     * coroutineScope returns only when every coroutine started in that scope has completed.
     */
    private suspend fun runWithin(deadlineMs: Long, jobs: List<Work<*>>, ready: (() -> Boolean)? = null) {
        if (jobs.isEmpty()) return

        coroutineScope {
            CatalogParallelDispatcher
                .run(scope = this, jobs = jobs, deadlineMs = deadlineMs, ready = ready)
        }
    }

    /**
     * Prohibited hits are removed before grouping, so they cannot add fields to a merged item. The
     * merged items then pass through the playable filter.
     */
    private fun merge(hits: List<ProviderSearchHit>): List<UnifiedContent> {
        val visible = hits.filter { !ExplicitContentPolicy.isProhibited(it) }
        return DuplicateMatcher
            .group(visible)
            .map(DuplicateMatcher::toUnifiedContent)
            .let(PlayableContent::visible)
    }

    /**
     * The sort is stable, so items with equal rank keep their input order.
     */
    private fun orderWithin(items: List<UnifiedContent>, spec: SectionSpec): List<UnifiedContent> = items.sortedWith(compareByDescending { spec.rank(it) })

    /**
     * The facets that [lanes] support: their categories, genres, statuses,
     * regions and item years, plus the sorts those allow.
     */
    private fun facetsOf(lanes: List<CatalogLane>): CatalogFacets {
        // OTHER and GENRE lanes give no category facet. REGION is also removed further down, so
        // region lanes show up only as regions.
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
                .sortedWith(FacetsGenreComparator())
        // A status is offered when some lane's category equals that status's category.
        val statuses = CatalogStatus.entries.filter { status -> lanes.any { it.category == status.category } }
        val regions =
            lanes
                .mapNotNull { it.region }
                .distinct()
                .sortedBy { it.ordinal }
        // Years from every item in every lane, or empty when there are too few for a range.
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
        // An empty library leaves the facets unchanged, statuses included.
        if (library.isEmpty) return this
        val categories = (categories + library.categories).distinct().sortedBy { it.ordinal }
        // The years are unioned and kept newest first.
        val years = (years + library.years).distinct().sortedDescending()
        val genres = (genres + library.genres).distinct().sortedWith(PlusGenreComparator())
        val regions = (regions + library.regions).distinct().sortedBy { it.ordinal }
        return copy(
            categories = categories,
            genres = genres,
            years = years,
            sorts = listOfNotNull(CatalogSort.DEFAULT, CatalogSort.TITLE, CatalogSort.YEAR_DESC.takeIf { years.isNotEmpty() }),
            regions = regions,
        )
    }

    /**
     * Facets for browse come from the first pages only. A row adds a lane when it is not ignored
     * and has hits in this world.
     */
    private fun browseFacets(
        firstPages: List<ProviderHomeSectionPage>,
        world: MediaKind,
    ): CatalogFacets {
        // Rows that are not ignored by the classifier and still have hits in this world.
        val visible = buildList {
            for (page in firstPages) for (row in page.rows) {
                val classified = classifier.classify(
                    page.section.providerId,
                    row.name.ifBlank { page.section.name },
                    world,
                )
                val hits = ofWorld(row.hits, world)
                if (!classified.ignored && hits.isNotEmpty()) add(classified to hits)
            }
        }
        val lanes = visible.map { (classified, hits) ->
            CatalogLane(
                key = classified.category.key,
                category = classified.category,
                genre = classified.genre,
                title = "",
                items = hits.map { DuplicateMatcher.toUnifiedContent(DuplicateMatcher.MergeGroup(listOf(it))) },
                sources = emptyList(),
                region = classified.region,
            )
        }
        val facets = facetsOf(lanes)
        // Counts the items labelled Movie or AnimeMovie across all lanes. For example, two such
        // hits in one row and one in another give 3.
        val total = lanes.sumOf { lane -> lane.items.count { isMovieType(it.mediaTypeLabel) } }
        // Anime gets a Movies tab when at least three items are movies.
        if (world == MediaKind.Anime && CatalogCategory.MOVIES !in facets.categories && total >= 3) {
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
        // Providers whose library gives no facets for this world are skipped.
        val libs =
            libraryProviders(world, only).mapNotNull { libraries.of(it.providerId)?.facets(world) }
        if (libs.isEmpty()) return LibraryFacets()
        // Genres, regions and categories keep the order in which they were first seen across
        // libraries.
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
            // Duplicate keys keep the first tile built.
            val tiles = buildList(build).distinctBy { it.key }
            return DiscoveryGroup(kind, tiles)
        }

        // Genres from the library and from the lanes, de-duplicated.
        val genres =
            (library.genres + lanes.mapNotNull { it.genre })
                .distinct()
                .sortedWith(discoveryGroupsGenreComparator)
        val genresGroup =
            tiles(DiscoveryKind.GENRE) {
                for (genre in genres) {
                    add(
                        DiscoveryTile(
                            kind = DiscoveryKind.GENRE,
                            // The key carries only the genre, not the world.
                            key = "genre:${genre.key}",
                            query = CatalogQuery(world = world, category = CatalogCategory.GENRE, genre = genre),
                        ),
                    )
                }
            }
        val regionGroup =
            tiles(DiscoveryKind.REGION) {
                // Region tiles are not built for anime.
                if (world != MediaKind.Anime) {
                    // Only regions marked as tabs get tiles, ordered by region ordinal.
                    val regions = (library.regions + lanes.mapNotNull { it.region }).distinct().filter { it.isTab }
                    for (region in regions.sortedBy { it.ordinal }) {
                        add(
                            DiscoveryTile(
                                kind = DiscoveryKind.REGION,
                                key = "region:${region.key}",
                                query = CatalogQuery(world, CatalogCategory.REGION, region = region),
                            ),
                        )
                    }
                }
            }
        // YEAR: one tile per library year.
        val yearGroup =
            tiles(DiscoveryKind.YEAR) {
                // Library years in the library's order, one tile each.
                for (year in library.years) {
                    add(
                        DiscoveryTile(
                            kind = DiscoveryKind.YEAR,
                            key = "year:$year",
                            query = CatalogQuery(world = world, category = CatalogCategory.ALL, year = year),
                        ),
                    )
                }
            }
        // STATUS: only statuses whose lane on this page has items.
        val statusGroup =
            tiles(DiscoveryKind.STATUS) {
                for (status in CatalogStatus.entries) {
                    // Needs a lane of that status's category with at least one item. The tile's
                    // laneKey has the form status:<key>.
                    if (lanes.any { it.category == status.category && it.items.isNotEmpty() }) {
                        add(
                            DiscoveryTile(
                                kind = DiscoveryKind.STATUS,
                                key = "status:${status.key}",
                                query =
                                    CatalogQuery(
                                        world = world,
                                        category = status.category,
                                        laneKey = "status:${status.key}",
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
                    // A library category gets a tile only when some lane of that category has
                    // items.
                    if (lanes.none { it.category == category && it.items.isNotEmpty() }) continue
                    add(
                        DiscoveryTile(
                            kind = DiscoveryKind.TYPE,
                            key = "type:${category.key}",
                            query = CatalogQuery(world = world, category = category),
                        ),
                    )
                }
            }
        // COLLECTION: non-empty lanes whose category the library lists; not for anime.
        val collectionGroup =
            tiles(DiscoveryKind.COLLECTION) {
                if (world != MediaKind.Anime) {
                    for (lane in lanes) {
                        // Each non-empty lane whose category the library lists becomes a tile
                        // pointing at that lane's key.
                        if (lane.category !in library.categories || lane.items.isEmpty()) continue
                        add(
                            DiscoveryTile(
                                kind = DiscoveryKind.COLLECTION,
                                key = "collection:${lane.key}",
                                query =
                                    CatalogQuery(world = world, category = lane.category, laneKey = lane.key),
                            ),
                        )
                    }
                }
            }
        // Group order per world; empty groups are dropped.
        return when (world) {
            // Anime shows no region or collection groups. Movie shows no status group.
            MediaKind.Anime -> listOf(typesGroup, genresGroup, yearGroup, statusGroup)
            MediaKind.TvSeries -> listOf(regionGroup, genresGroup, yearGroup, statusGroup, collectionGroup)
            MediaKind.Movie -> listOf(regionGroup, genresGroup, yearGroup, collectionGroup)
        }.filter { it.tiles.isNotEmpty() }
    }

    private fun regionTiles(
        facets: LibraryFacets,
        lanes:  List<CatalogLane>,
        kind:   MediaKind,
        tiles:  MutableList<DiscoveryTile>,
    ) {
        // Library regions come first, then lane regions. Tiles are sorted by region key, not by
        // ordinal.
        val regions = facets.regions +
            lanes.mapNotNull { it.region }
        regions.distinct().sortedBy { it.key }.forEach { r ->
            tiles += DiscoveryTile(DiscoveryKind.REGION, "region:${r.key}",
                CatalogQuery(kind, category = CatalogCategory.REGION, region = r))
        }
    }

    private fun yearTiles(
        facets: LibraryFacets,
        kind:   MediaKind,
        tiles:  MutableList<DiscoveryTile>,
    ) {
        // At most YEAR_TILES (12) of the library years, taken in the library's order.
        facets.years.take(YEAR_TILES).forEach { y ->
            tiles += DiscoveryTile(DiscoveryKind.YEAR, "year:$y",
                CatalogQuery(kind, year = y))
        }
    }

    private fun statusTiles(
        lanes: List<CatalogLane>,
        kind:  MediaKind,
        tiles: MutableList<DiscoveryTile>,
    ) {
        // A status gets a tile whenever some lane has its category, even a lane with no items.
        CatalogStatus.entries.filter { s -> lanes.any { it.category == s.category } }
            .forEach { s ->
                tiles += DiscoveryTile(DiscoveryKind.STATUS, "status:${s.key}",
                    CatalogQuery(kind, category = s.category))
            }
    }

    private fun typeTiles(
        facets: LibraryFacets,
        lanes:  List<CatalogLane>,
        kind:   MediaKind,
        tiles:  MutableList<DiscoveryTile>,
    ) {
        // At most two type tiles, series then movies, each offered when the library lists it or
        // some lane has it.
        listOf(CatalogCategory.SERIES, CatalogCategory.MOVIES)
            .filter { c -> c in facets.categories || lanes.any { it.category == c } }
            .forEach { c ->
                tiles += DiscoveryTile(DiscoveryKind.TYPE, "type:${c.key}",
                    CatalogQuery(kind, category = c))
            }
    }

    private fun collectionTiles(
        kind:   MediaKind,
        lanes:  List<CatalogLane>,
        facets: LibraryFacets,
        tiles:  MutableList<DiscoveryTile>,
    ) {
        // TvSeries uses the series collections. Every other world uses the movie collections.
        val cols = if (kind == MediaKind.TvSeries) SERIES_COLLECTIONS else MOVIE_COLLECTIONS
        cols.forEach { c ->
            if (lanes.any { it.category == c } || c in facets.categories) {
                tiles += DiscoveryTile(DiscoveryKind.COLLECTION,
                    "collection:${c.key}",
                    CatalogQuery(kind, category = c))
            }
        }
        // Each OTHER lane also gets a tile keyed by its own lane key and titled with the lane's
        // title.
        lanes.filter { it.category == CatalogCategory.OTHER }.forEach { lane ->
            tiles += DiscoveryTile(DiscoveryKind.COLLECTION, lane.key,
                lane.browseQuery(kind), title = lane.title)
        }
    }

    /**
     * Years for the range facet, or empty when a range filter would be meaningless
     * (too few distinct years to bucket across).
     */
    private fun supportedYears(items: List<UnifiedContent>): List<Int> {
        // Every item with a year counts, so repeated years count more than once.
        val years = items.mapNotNull { it.year }
        // Fewer than MIN_YEAR_ITEMS (3) dated items gives no years at all. For example, [2021,
        // 2020] gives none.
        if (years.size < MIN_YEAR_ITEMS) return emptyList()
        val distinct = years.distinct().sortedDescending()
        // For example, [2020, 2020, 2020] passes the count check but has one distinct year, so it
        // gives none. [2020, 2022, 2020] gives [2022, 2020].
        return if (distinct.size >= 2) distinct else emptyList()
    }

    // ── Provider selection ──────────────────────────────────────────

    private suspend fun homeProviders(
        world: MediaKind,
        only:  Set<String>,
    ): List<ContentProvider> =
        registry.withCapability(ProviderCapability.HOME)
            .filter { it.mediaKinds.contains(world) }
            .filter { only.isEmpty() || it.providerId in only }
            .sortedBy { it.providerId }

    /**
     * Providers still need the HOME capability, and their library must list this world. A provider
     * with no library is left out. The result is sorted by id.
     */
    private suspend fun libraryProviders(
        world: MediaKind,
        only:  Set<String>,
    ): List<ContentProvider> =
        registry.withCapability(ProviderCapability.HOME)
            .filter { p ->
                libraries.of(p.providerId)?.worlds?.contains(world) == true
            }
            .filter { only.isEmpty() || it.providerId in only }
            .sortedBy { it.providerId }

    /**
     * Home sections of [providers], one entry per provider per section. A provider whose
     * sections fail to load contributes nothing. For general providers, sections whose
     * name hints at another world than [world] are dropped.
     */
    private fun listSections(
        providers: List<ContentProvider>,
        world:     MediaKind,
    ): List<Pair<ContentProvider, ProviderHomeSection>> {
        // Providers are asked in order, so their sections stay grouped by provider.
        val out = mutableListOf<Pair<ContentProvider, ProviderHomeSection>>()
        providers.forEach { p ->
            val source = SourceProfiles.isGeneral(p.providerId)
            // A failing homeSections call is logged and treated as having no sections, so the
            // other providers still contribute.
            runCatching { p.homeSections() }
                .onFailure { e ->
                    Log.w("ContentLayer.Catalog", "Sections fail provider=${p.displayName} err=${e.message}")
                }
                .getOrDefault(emptyList())
                .filter { section ->
                    if (!source) true
                    else {
                        // Only general providers are filtered here. Other providers keep every
                        // section.
                        val hint = SectionClassifier.worldHint(section.name)
                        hint == null || hint == world // Mixed sections show everywhere.
                    }
                }
                .forEach { out += p to it }
        }
        return out
    }

    /** One page of a section's items, loaded through the page cache. */
    suspend fun sectionPage(
        provider: ContentProvider,
        section:  ProviderHomeSection,
        page:     Int,
    ): ProviderHomeSectionPage? = cachedPage(
        "${provider.providerId}|${section.index}|${section.name}|${section.data}|$page",
        provider, "section='${section.name}' page=$page",
    ) { provider.homeSection(section, page) }

    /** One page of a library route, loaded through the page cache. */
    suspend fun routePage(
        provider: ContentProvider,
        route: LibraryRoute,
        page: Int,
    ): ProviderHomeSectionPage? = cachedPage(
        "route|${provider.providerId}|${route.key}|$page",
        provider, "route=${route.key} page=$page",

    ) { routePageOf(provider, route, page) }

    /**
     * Loads the page for [key] through [load], reusing a cached page younger than [pageTtl]
     * and sharing one in-flight fetch per key; at most [perProviderConcurrency] fetches run
     * per provider at a time.
     */
    private suspend fun cachedPage(
        key: String,
        provider: ContentProvider,
        label: String,
        load: suspend () -> ProviderHomeSectionPage?,
    ): ProviderHomeSectionPage? {
        // The cache check and the in-flight registration happen under one lock. Two callers asking
        // for the same key therefore share a single fetch.
        val work = cacheMutex.withLock {
            pageCache[key]?.let {
                // Returning from inside withLock still releases the mutex, because withLock
                // unlocks in a finally block.
                if (it.at.elapsedNow() < pageTtl) return it.page
                // An expired page is dropped, and the lines below start or join a fresh fetch.
                pageCache.remove(key)
            }
            // A caller that arrives while a fetch for this key is running gets the same Deferred.
            inFlight.getOrPut(key) {
                // At most perProviderConcurrency loads run at once for a provider, across all
                // keys.
                val semaphore = semaphores.getOrPut(provider.providerId) { Semaphore(perProviderConcurrency) }
                fetchScope.async {
                    val start = timeSource.markNow()
                    var page: ProviderHomeSectionPage? = null
                    try {
                        // The timeout covers only the load, after a permit is acquired. Time spent
                        // waiting for a permit is not counted. A timeout gives null. An exception
                        // still runs the finally block, and every awaiting caller gets it from
                        // await.
                        page = semaphore.withPermit { withTimeoutOrNull(sectionTimeoutMs) { load() } }
                        // A null page is logged with -1 for both rows and hits.
                        Log.i(
                            TAG,
                            "Page provider=${provider.displayName} $label " +
                                "rows=${page?.rows?.size ?: -1} " +
                                "hits=${page?.rows?.sumOf { it.hits.size } ?: -1} " +
                                "ms=${start.elapsedNow().inWholeMilliseconds}",
                        )
                    } finally {
                        // page is a var, so it is captured into a val for the lambda below.
                        val loaded = page
                        // NonCancellable so the bookkeeping also runs when the fetch is cancelled.
                        withContext(NonCancellable) {
                            cacheMutex.withLock {
                                inFlight.remove(key)
                                // Only non-null pages are cached, so a timeout or failure is
                                // retried on the next call for the key.
                                if (loaded != null) pageCache[key] = Cached(loaded, timeSource.markNow())
                            }
                        }
                    }
                    page
                }
            }
        }
        // Waiting happens outside the lock, so other keys can be looked up while this fetch runs.
        return work.await()
    }

    /** Progress of one provider's page walk: the pages fetched so far and whether the walk has ended. */
    internal class WalkProgress(
        val provider: ContentProvider,
        val label: String,
        val section: ProviderHomeSection? = null,
        val route: LibraryRoute? = null,
    ) {
        /** The walk has no more pages to fetch. */
        @Volatile var exhausted = false

        /** The walk ended with an error. */
        @Volatile var failed = false

        /** The walk has ended. */
        @Volatile var finished = false

        /** Pages in walk order. Guarded by its own monitor. */
        private val pages = mutableListOf<List<ProviderSearchHit>>()

        /**
         * The count of pages stored so far. Barren route pages count too, but empty home pages are
         * never stored.
         */
        val pagesUsed: Int
            get() = synchronized(pages) { pages.size }

        fun add(hits: List<ProviderSearchHit>) {
            synchronized(pages) { pages.add(hits) }
        }

        /**
         * Null for an index this walk never reached.
         */
        fun page(index: Int): List<ProviderSearchHit>? =
            synchronized(pages) { pages.getOrNull(index) }

        /**
         * Sets all three flags, so an ended walk always counts as both exhausted and finished.
         */
        fun end(failed: Boolean = false) {
            this.failed = failed
            exhausted = true
            finished = true
        }
    }

    companion object {
        private const val TAG = "ContentLayer.Catalog"

        // Deadline for the membership probe.
        private const val MEMBERSHIP_DEADLINE_MS = 4_000L
        /**
         * The cap on year tiles used by yearTiles.
         */
        private const val YEAR_TILES = 12
        /**
         * The smallest number of dated items for which supportedYears offers years.
         */
        private const val MIN_YEAR_ITEMS = 3
        /**
         * The smallest number of movie items for the derived Anime movies lane.
         */
        private const val MIN_DERIVED_LANE = 3

        /**
         * The least time the browse page walks get, however much of the soft deadline is already
         * spent.
         */
        private const val MIN_WALK_MS = 1_500L
        /**
         * Consecutive route pages without hits of the wanted kind that end a route walk.
         */
        private const val MAX_BARREN_PAGES = 3

        // Polling interval while waiting for results to become ready.
        private const val READY_POLL_MS = 100L

        internal val GENRE_ORDER = listOf(
        CatalogGenre.ACTION, CatalogGenre.ROMANCE, CatalogGenre.COMEDY,
        CatalogGenre.HORROR, CatalogGenre.DRAMA, CatalogGenre.ADVENTURE,
        CatalogGenre.FANTASY, CatalogGenre.CRIME, CatalogGenre.THRILLER,
        CatalogGenre.SCI_FI, CatalogGenre.SPORTS,
    )

    /**
     * The collection categories that collectionTiles uses for TvSeries.
     */
    private val SERIES_COLLECTIONS = listOf(
        CatalogCategory.RECENTLY_ADDED, CatalogCategory.RAMADAN,
        CatalogCategory.DUBBED, CatalogCategory.SHOWS,
    )
    /**
     * The collection categories that collectionTiles uses for every world other than TvSeries.
     */
    private val MOVIE_COLLECTIONS = listOf(
        CatalogCategory.RECENTLY_ADDED, CatalogCategory.DUBBED,
    )

    /**
     * Only the exact labels AnimeMovie and Movie count. A null or other label is not a movie.
     */
    fun isMovieType(label: String?): Boolean = label == "AnimeMovie" || label == "Movie"
}
}
