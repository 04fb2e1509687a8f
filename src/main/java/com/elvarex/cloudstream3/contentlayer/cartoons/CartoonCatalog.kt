package com.elvarex.cloudstream3.contentlayer.cartoons

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderSearchHit
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogCategory
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogFacets
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogPage
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogQuery
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogSort
import com.elvarex.cloudstream3.contentlayer.catalog.RegionalFacets
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.normalize.DuplicateMatcher
import com.elvarex.cloudstream3.contentlayer.regional.IndexedTitle
import com.elvarex.cloudstream3.contentlayer.regional.RegionalIndexState
import com.elvarex.cloudstream3.contentlayer.regional.RegionalShelf
import kotlin.time.TimeSource

/**
 * The classic cartoon catalogue, built from the regional Akwam index and the dubbed listing
 * sites. Browsing, lanes and the search-card collapse only ever show works classified as classic.
 */
class CartoonCatalog(
    private val index: CartoonIndex,
    /** The year the shelves are queried with; a change rebuilds the works. */
    private val currentYear: () -> Int,
    private val pageSize: Int = 48
) {
    /**
     * Built works keyed by the exact index states and year they were built from. Identity
     * comparison of the states detects a new index generation and triggers a rebuild.
     */
    @Volatile
    private var memo: Built? = null
    private val buildLock = Any()

    private class Built(
        val akwam: RegionalIndexState,
        val sites: CartoonSitesState,
        val year: Int,
        val works: List<CartoonTitle>
    ) {
        // Computed once per build, on first use. A URL shared by two classic works maps to the
        // later one, because toMap keeps the last pair for a key.
        val classicByUrl: Map<String, CartoonTitle> by lazy {
            works.filter { it.classic }
                .flatMap { title -> title.content.providers.filter { it.url.isNotBlank() }.map { it.url to title } }
                .toMap()
        }
    }

    /** Every built work with its verdict attached, rebuilt when the index state or year changes. */
    fun works(): List<CartoonTitle> {
        val akwam = index.akwam.snapshot()
        val sites = index.sitesSnapshot()
        val year = currentYear()
        val current = memo
        // The states are compared by identity, so an equal but newly produced snapshot still
        // triggers a rebuild.
        if (current != null && current.akwam === akwam && current.sites === sites && current.year == year) {
            return current.works
        }
        // Serialised and re-checked under the lock: the first requester after an index swap pays
        // the build and concurrent callers reuse its result instead of each building their own.
        return synchronized(buildLock) {
            // Another caller may have finished the same build while this one waited for the lock.
            memo?.let { again ->
                if (again.akwam === akwam && again.sites === sites && again.year == year) return@synchronized again.works
            }
            val mark = TimeSource.Monotonic.markNow()
            val built = build(year)
            memo = Built(akwam, sites, year, built)
            Log.i(TAG, "Built works=${built.size} ${summaryOf(built)} ms=${mark.elapsedNow().inWholeMilliseconds}")
            built
        }
    }

    /** The works classified as classic — the only population browsing and the lanes show. */
    fun classics(): List<CartoonTitle> = works().filter { it.classic }

    // ---------------------------------------------------------------------------------------
    // Assembly.
    // ---------------------------------------------------------------------------------------

    /**
     * A work under construction: the provider hits merged into one identity, together with the
     * title keys and dub evidence gathered for it so far.
     */
    private class Work(
        val hits: MutableList<ProviderSearchHit>,
        val seasonFamily: Boolean,
        val movie: Boolean,
        val year: Int?,
        var decade: Int?,
        val titleYear: Int?,
        val keys: Set<String>,
        val dub: MutableSet<DubEvidence>
    ) {
        val providerIds: Set<String> get() = hits.mapTo(HashSet()) { it.providerId }

        /** A series with more than one page from its first provider; library titles never join it. */
        val multiPageSeries: Boolean get() = !movie && hits.count { it.providerId == hits.first().providerId } > 1
    }

    private fun build(year: Int): List<CartoonTitle> {
        val works = mutableListOf<Work>()
        addAkwam(works, index.akwam.hits(RegionalShelf.CARTOON_SERIES, year), movie = false)
        addAkwam(works, index.akwam.hits(RegionalShelf.CARTOON_MOVIES, year), movie = true)
        // Listed titles with no playable episodes are skipped; each library provider attaches as a unit.
        val listed = index.listedTitles().filter { it.listing.playableEpisodes != 0 }
        for (titles in listed.groupBy { it.hit.providerId }.values) {
            attachLibrary(works, titles)
        }

        // Works carried by more providers come first; ties keep their insertion order.
        val ordered = works.withIndex()
            .sortedWith(compareBy({ -it.value.providerIds.size }, { it.index }))
            .map { it.value }

        val cards = HashSet<String>()
        return ordered.map { work ->
            val evidence = CartoonEvidence(work.dub, true, work.year, work.decade)
            val verdict = ClassicCartoons.classify(evidence)
            val source = work.hits.first()
            // The first hit decides the kind, whatever the merge itself voted.
            val kind = source.mediaKind
            var content = DuplicateMatcher.toUnifiedContent(
                DuplicateMatcher.MergeGroup(work.hits.toList(), work.seasonFamily)
            )
            // The merge may vote another kind; the first hit's kind overrides it.
            if (content.mediaKind != kind) content = content.copy(mediaKind = kind)
            // The work's own year fills in when no merged source carries one.
            if (content.year == null && work.year != null) content = content.copy(year = work.year)
            // Colliding IDs get a suffix from the first provider URL so two works never share a tile.
            if (!cards.add(content.id)) {
                // The suffix is the URL hash read as unsigned hex, so a hash of 255 turns id "x"
                // into "x.ff" and a hash of -1 gives "x.ffffffff".
                content = content.copy(id = content.id + "." + content.providers.first().url.hashCode().toUInt().toString(16))
                cards.add(content.id)
            }
            CartoonTitle(content, work.movie, work.year, work.decade, work.dub.toSet(), verdict, content.providers.map { it.providerId }.distinct())
        }
    }

    private fun addAkwam(works: MutableList<Work>, pages: List<IndexedTitle>, movie: Boolean) {
        // Only pages filed under both category codes '71 and '30 are taken; each group of
        // duplicate hits becomes one work carrying the page badge as dub evidence.
        val entries = pages.filter { "71" in it.entry.categories && "30" in it.entry.categories }
        val byUrl = entries.associateBy { it.hit.url }
        for (group in DuplicateMatcher.group(entries.map { it.hit })) {
            val meta = group.hits.mapNotNull { byUrl[it.url] }
            val keys = group.hits.flatMap { keysOf(it, series = !movie) }
            works += Work(
                hits = group.hits.toMutableList(), seasonFamily = group.seasonFamily, movie = movie,
                year = meta.mapNotNull { it.year }.minOrNull(),
                decade = null,
                titleYear = keys.firstNotNullOfOrNull { it.titleYear } ?: group.hits.firstNotNullOfOrNull { it.year },
                keys = keys.filter { it.matchable }.mapTo(LinkedHashSet()) { it.text },
                dub = mutableSetOf(DubEvidence.PAGE_BADGE)
            )
        }
    }

    /**
     * Titles of one library provider join an existing work only when they match exactly that work
     * and no other title of the same provider matches it alone too; every other title stands alone.
     */
    private fun attachLibrary(works: MutableList<Work>, titles: List<ListedTitle>) {
        // groupBy never yields an empty group, so first() always has a title.
        val libraryId = titles.first().hit.providerId
        // Matching runs against the works as they stood before this provider, so the works created
        // below for its unmatched titles are never candidates for its other titles.
        val snapshot = works.toList()
        val candidates = titles.map { title ->
            val unit = title.listing.movie || title.hit.mediaKind == MediaKind.Movie
            // Movies are keyed as non-series titles.
            val key = CartoonTitles.key(title.listing.title, !unit)
            val matches = if (!key.matchable) {
                emptyList()
            } else {
                snapshot.filter { work ->
                    work.movie == unit && !work.multiPageSeries && libraryId !in work.providerIds
                        && key.text in work.keys
                        && ClassicCartoons.timesCompatible(work.year ?: work.titleYear, work.decade, key.titleYear, title.listing.decade)
                }
            }
            Triple(title, key, matches)
        }
        // How many of this provider's titles match each work as their only counterpart.
        val claims = HashMap<Work, Int>()
        for ((_, _, matches) in candidates) {
            // A work counts as claimed only by titles that match it and nothing else; a title
            // matching several works claims none.
            if (matches.size == 1) claims.merge(matches.single(), 1, Int::plus)
        }
        for ((title, key, matches) in candidates) {
            val unit = title.listing.movie || title.hit.mediaKind == MediaKind.Movie
            // A title joins only when its single match is claimed by no other title of this
            // provider. If titles A and B both match only work W, claims[W] is 2, so neither joins
            // and both become works of their own.
            val counterpart = matches.singleOrNull()?.takeIf { claims[it] == 1 }
            if (counterpart != null) {
                counterpart.hits += title.hit
                counterpart.dub += DubEvidence.DUBBED_LIBRARY
                // Only the first attaching title sets the decade; a decade already present is
                // never overwritten.
                if (counterpart.decade == null) counterpart.decade = title.listing.decade
                continue
            }
            works += Work(
                mutableListOf(title.hit), seasonFamily = false, movie = unit, year = null,
                decade = title.listing.decade, titleYear = key.titleYear,
                keys = if (key.matchable) mutableSetOf(key.text) else mutableSetOf(),
                dub = mutableSetOf(DubEvidence.DUBBED_LIBRARY)
            )
        }
    }

    /** Title keys for every distinct name the hit carries. */
    private fun keysOf(hit: ProviderSearchHit, series: Boolean): List<CartoonTitles.Key> =
        listOfNotNull(hit.titles.original, hit.titles.display, hit.titles.arabic)
            .distinct()
            .map { CartoonTitles.key(it, series) }

    // ---------------------------------------------------------------------------------------
    // Browsing.
    // ---------------------------------------------------------------------------------------

    /** Browses the classics by category, era and sort, one page at a time. */
    fun browse(query: CatalogQuery): CatalogPage {
        val mark = TimeSource.Monotonic.markNow()
        val classics = classics()
        // viable ignores the era; the per-era figures come from eraMatches and filtered.
        val viable = classics.filter { matchesForm(it, query.category) }
        // Classics of the selected era across every category, for the per-category counts.
        val eraMatches = classics.filter { matchesEra(it, query.decade) }
        val filtered = viable.filter { matchesEra(it, query.decade) }

        // DEFAULT keeps the built order.
        val ordered = when (query.sort) {
            CatalogSort.DEFAULT -> filtered
            CatalogSort.TITLE -> filtered.sortedBy { it.content.titles.display.lowercase() }
            // Undated titles sort last. A title with no year sorts by its decade, so decade 1980
            // ranks with year 1980.
            CatalogSort.YEAR_DESC -> filtered.sortedWith(
                compareBy<CartoonTitle> { (it.year ?: it.decade) == null }
                    .thenByDescending { it.year ?: it.decade ?: 0 }
            )
        }
        // Pages are cumulative: page 3 with a page size of 48 shows the first 144 items. A page
        // below 1 is treated as page 1.
        val visible = ordered.take(query.page.coerceAtLeast(1) * pageSize)

        val building = index.building
        val facets = RegionalFacets(
            allCountries = viable.size, allEras = viable.size,
            decades = eras(viable),
            indexing = building,
            total = ordered.size,
            series = eraMatches.count { !it.movie }, movies = eraMatches.count { it.movie }, allForms = eraMatches.size
        )
        val page = CatalogPage(
            query = query,
            items = visible.map { it.content },
            hasNext = ordered.size > visible.size,
            facets = CatalogFacets(
                sorts = listOf(CatalogSort.DEFAULT, CatalogSort.TITLE, CatalogSort.YEAR_DESC)
            ),
            failedProviders = emptyList(),
            elapsedMs = mark.elapsedNow().inWholeMilliseconds,
            pendingProviders = if (building) listOf(index.akwam.snapshot().providerName.ifBlank { index.akwam.source.providerId }) else emptyList(),
            regional = facets
        )
        Log.i(TAG, "Browse key='${query.cacheKey}' page=${query.page} items=${ordered.size} shown=${page.items.size} " +
            "series=${facets.series} movies=${facets.movies} eras=${facets.decades} " +
            "indexing=$building ms=${page.elapsedMs}")
        return page
    }

    /**
     * Decades holding at least [MIN_PER_ERA] titles, in era order, paired with their counts;
     * empty unless at least two decades qualify.
     */
    private fun eras(titles: List<CartoonTitle>): List<Pair<Int, Int>> {
        val counts = titles
            .mapNotNull { it.era }
            .groupingBy { it }
            .eachCount()
            .filterValues { it >= MIN_PER_ERA }
        // With MIN_PER_ERA at 3, counts of 1980:5 and 1990:2 leave a single qualifying era, so no
        // era facet is offered.
        if (counts.size < 2) return emptyList()
        return counts.entries.sortedBy { it.key.ordinal }.map { it.key.decade to it.value }
    }

    private fun matchesForm(t: CartoonTitle, category: CatalogCategory) = when (category) {
        CatalogCategory.SERIES -> !t.movie
        CatalogCategory.MOVIES -> t.movie
        else -> true
    }

    private fun matchesEra(t: CartoonTitle, decade: Int?) = decade == null || t.era?.decade == decade

    /** The first [limit] classics of a category. */
    fun lane(limit: Int, category: CatalogCategory = CatalogCategory.ALL): List<UnifiedContent> =
        classics().filter { matchesForm(it, category) }.take(limit).map { it.content }

    /**
     * Collapses search cards whose non-blank provider URLs all point to the same classic work
     * into that work's card, carrying every source behind the collapsed cards. Items keep their
     * order: the first card of a group takes the merged card's place and the later ones drop out.
     */
    fun collapse(items: List<UnifiedContent>): List<UnifiedContent> {
        // Fewer than two cards can never collapse.
        if (items.size < 2) return items
        // works() is called to bring the memo up to date; the URL map is then read from the memo
        // it leaves behind.
        val classicByUrl = works().let { memo?.classicByUrl ?: emptyMap() }
        if (classicByUrl.isEmpty()) return items
        val identifiable = items.map { content ->
            val urls = content.providers.filter { it.url.isNotBlank() }
            // Null stands for a URL of no classic work, so the card counts only when every URL
            // maps to one and the same classic work.
            urls.map { classicByUrl[it.url] }.distinct()
                .singleOrNull()
                // A card whose kind differs from the work's does not count.
                ?.takeIf { urls.isNotEmpty() && it.movie == (content.mediaKind == MediaKind.Movie) }
        }
        // Each index list is ascending, so its first entry is the earliest card of the group.
        val groups = items.indices
            .filter { identifiable[it] != null }
            .groupBy { identifiable[it]!! }
            .filterValues { it.size > 1 }
        if (groups.isEmpty()) return items

        val collapsed = ArrayList<UnifiedContent>(items.size)
        items.forEachIndexed { index, content ->
            val title = identifiable[index]
            val members = title?.let { groups[it] }
            if (title == null || members == null) {
                collapsed.add(content)
                return@forEachIndexed
            }
            // Later cards of a group are dropped, because their sources already went into the
            // first card's merged card.
            if (members.first() != index) return@forEachIndexed
            // Sources are deduplicated by provider and URL.
            collapsed.add(
                title.content.copy(
                    providers = (title.content.providers + members.flatMap { items[it].providers })
                        .distinctBy { "${it.providerId}@${it.url}" }
                )
            )
            Log.i(TAG, "Search cards collapsed into '${title.content.titles.display}' cards=${members.size} sources=${collapsed.last().providers.size}")
        }
        return collapsed
    }

    /** Whether any non-blank provider URL of [content] belongs to a classic work. */
    fun isClassic(content: UnifiedContent): Boolean {
        // Called only to rebuild the memo when the index or year has changed.
        works()
        val classicUrls = memo?.classicByUrl ?: emptyMap()
        return content.providers.any { it.url.isNotBlank() && it.url in classicUrls }
    }

    /** One-line census of the current works. */
    fun summary(): String = summaryOf(works())

    private fun summaryOf(works: List<CartoonTitle>): String {
        val existing = works.filter { it.classic }
        // Verdicts are counted over every work; the other figures cover classics only.
        val verdicts = works.groupingBy { it.verdict }.eachCount()
        val eraCounts = existing.groupingBy { it.era }.eachCount()
        val sources = existing.groupingBy { it.providers.size }.eachCount()
        val providers = existing.flatMap { it.providers }.groupingBy { it }.eachCount()
        return "classic=${existing.size} series=${existing.count { !it.movie }} movies=${existing.count { it.movie }} " +
            "eras=${CartoonEra.entries.joinToString(",") { "${it.decade}:${eraCounts[it] ?: 0}" }} " +
            "providers=$providers sources=$sources verdicts=$verdicts"
    }

    companion object {
        private const val TAG = "ContentLayer.Cartoons"
        private const val MIN_PER_ERA = 3
    }
}
