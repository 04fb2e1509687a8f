package com.elvarex.cloudstream3.contentlayer.regional

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogFacets
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogPage
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogQuery
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogSort
import com.elvarex.cloudstream3.contentlayer.catalog.RegionalFacets
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.normalize.DuplicateMatcher
import kotlin.time.TimeSource

/**
 * Turns the regional indexes into deduped catalog rows: hits from every source are grouped with
 * [DuplicateMatcher], then country and era filters are applied on top of the grouped titles.
 */
class RegionalCatalog(
    /** The primary source's index; its provider owns the country tags of merged titles. */
    private val index: RegionalIndex,
    private val currentYear: () -> Int,
    private val pageSize: Int = 48,
    /** Additional regional sources whose titles are merged with the primary's. */
    private val extra: List<RegionalIndex> = emptyList(),
) {
    private val indexes: List<RegionalIndex> = listOf(index) + extra

    // Grouping is memoized per collection, keyed on each index's snapshot identity plus the year.
    private class Grouped(val states: List<RegionalIndexState>, val year: Int, val titles: List<RegionalTitle>)

    private val memo = HashMap<CatalogCollection, Grouped>()

    /**
     * A regional collection as deduped titles merged from every source's shelf, limited to the
     * pages that belong to the collection.
     */
    fun inCollection(collection: CatalogCollection): List<RegionalTitle> {
        // Snapshot every index once; a cached grouping is reused only while all snapshots are unchanged
        val states = indexes.map { it.snapshot() }
        val year = currentYear()
        /**
         * The cached grouping is reused only while every index returns the very same snapshot
         * object, compared by identity, and the year is unchanged. Any new snapshot forces a
         * regroup.
         */
        synchronized(memo) {
            memo[collection]?.let { g ->
                if (g.year == year && g.states.size == states.size &&
                    g.states.indices.all { g.states[it] === states[it] }) return g.titles
            }
        }
        /**
         * Hits are read and grouped outside the lock, so concurrent callers may each build a
         * grouping. The later write replaces the earlier one.
         */
        val all = indexes.flatMap { it.hits(collection.shelf, year) }
        val grouped = group(all.filter { pageBelongs(it, collection) })
        /**
         * The stored states are the snapshots taken before the hits were read, not after.
         */
        synchronized(memo) { memo[collection] = Grouped(states, year, grouped) }
        return grouped
    }

    /** Indexes that are still building. */
    private fun getBuilding(): List<RegionalIndex> = indexes.filter { it.status.value.building }

    /** Gulf-only collections need a Gulf production country; the others need any production
     *  country or an Arabic language. */
    private fun pageBelongs(page: IndexedTitle, collection: CatalogCollection): Boolean {
        val countries = page.countries
        return if (collection.gulfOnly) {
            countries.any { it.gulf }
        } else {
            // A title with no production country still qualifies through an Arabic language.
            countries.isNotEmpty() || ProductionCountry.isArabicLanguage(page.entry.language)
        }
    }

    /**
     * Page hits → titles. Each title takes the earliest year among its members and carries every
     * source that listed it.
     */
    private fun group(indexed: List<IndexedTitle>): List<RegionalTitle> {
        // When several hits share a URL, associateBy keeps the last one, which comes from the
        // later index in the list. Members are therefore resolved per URL.
        val byUrl = indexed.associateBy { it.hit.url }
        return DuplicateMatcher.group(indexed.map { it.hit }).map { g ->
            val members = g.hits.mapNotNull { byUrl[it.url] }
            // This stays null when no member has a year.
            val year = members.mapNotNull { it.year }.minOrNull()
            var content = DuplicateMatcher.toUnifiedContent(g)
            // fill a missing year from the members
            if (content.year == null && year != null) content = content.copy(year = year)
            // countries come from the primary source's members, falling back to every member's
            val own = members.filter { it.hit.providerId == index.source.providerId }
            // Merged titles take the primary source's tags when it has any. Other sources' tags
            // are used only when the primary contributed none.
            val countries = own.flatMap { it.countries }.toSet().ifEmpty {
                members.flatMap { it.countries }.toSet()
            }
            RegionalTitle(
                content, countries, year,
                arabicLanguage = members.any { ProductionCountry.isArabicLanguage(it.entry.language) },
            )
        }
    }

    private fun matchesCountry(t: RegionalTitle, country: ArabCountry?): Boolean =
        country == null || country in t.countries

    /**
     * A decade filter excludes titles without a year.
     */
    private fun matchesEra(t: RegionalTitle, q: CatalogQuery): Boolean =
        (q.era == null || t.era == q.era) &&
            (q.decade == null || t.year.let { y -> y != null && Eras.decadeOf(y) == q.decade }) &&
            (q.year == null || t.year == q.year)

    /**
     * Browse a regional collection under [query]'s filters and sort.
     */
    fun browse(query: CatalogQuery): CatalogPage {
        val startedAt = TimeSource.Monotonic.markNow()
        // Throws IllegalStateException when the query has no collection.
        val collection = checkNotNull(query.collection) { "not a collection query" }
        val base = inCollection(collection)
        // Country counts are scoped by the era filter, era counts by the country filter
        val eraFiltered = base.filter { matchesEra(it, query) }
        val countryFiltered = base.filter { matchesCountry(it, query.country) }
        // This is the intersection of both filters, and it is the only list that is sorted and
        // paged.
        val filtered = eraFiltered.filter { matchesCountry(it, query.country) }
        val sorted = when (query.sort) {
            CatalogSort.DEFAULT -> filtered
            CatalogSort.TITLE -> filtered.sortedBy { it.content.titles.display.lowercase() }
            // False sorts before true, so titles without a year go last. For example, [2001, null,
            // 1999] becomes 2001, 1999, null.
            CatalogSort.YEAR_DESC -> filtered.sortedWith(
                compareBy<RegionalTitle> { it.year == null }.thenByDescending { it.year ?: 0 },
            )
        }
        // Pages are cumulative: page 3 with a page size of 48 returns the first 144 items. A page
        // below 1 is treated as 1.
        val limit = pageSize * query.page.coerceAtLeast(1)
        // getBuilding is queried again for indexedProviders, so the two reads may disagree if an
        // index finishes in between.
        val building = getBuilding().isNotEmpty()
        val facets = facets(collection, query, eraFiltered, countryFiltered, building)
            .copy(total = sorted.size)
        // Year options ignore the decade/year filter so the other years stay selectable
        val inCountry = countryFiltered.filter { query.era == null || it.era == query.era }
        val years = inCountry.mapNotNull { it.year }.distinct().sortedDescending()
        val page = CatalogPage(
            query = query,
            items = sorted.take(limit).map { it.content },
            hasNext = sorted.size > limit,
            facets = CatalogFacets(
                years = years,
                // YEAR_DESC is only offered when some title has a year
                sorts = listOfNotNull(
                    CatalogSort.DEFAULT,
                    CatalogSort.TITLE,
                    CatalogSort.YEAR_DESC.takeIf { years.isNotEmpty() },
                ),
            ),
            emptyList(),
            elapsedMs = startedAt.elapsedNow().inWholeMilliseconds,
            pendingProviders = getBuilding().map { it.snapshot().providerName.ifBlank { it.source.providerId } },
            regional = facets,
        )
        Log.i(
            TAG,
            "Browse key='${query.cacheKey}' page=${query.page} items=${sorted.size} " +
                "shown=${page.items.size} countries=${facets.countries.joinToString(",") { "${it.first.key}:${it.second}" }} " +
                "classic=${facets.classic} modern=${facets.modern} indexing=$building ms=${page.elapsedMs}",
        )
        return page
    }

    /**
     * Country counts for a collection come from the era-scoped titles; the classic/modern counts
     * and decade options come from the country-scoped ones.
     */
    private fun facets(
        collection: CatalogCollection,
        query: CatalogQuery,
        eraScoped: List<RegionalTitle>,
        countryScoped: List<RegionalTitle>,
        building: Boolean,
    ): RegionalFacets {
        val counts = HashMap<ArabCountry, Int>()
        for (title in eraScoped) for (country in title.countries) {
            counts[country] = (counts[country] ?: 0) + 1
        }
        // Gulf-only collections list every Gulf country, even with a count of 0. Other collections
        // list only countries that have titles, so getValue below always finds a key.
        val countries = if (collection.gulfOnly) {
            ArabCountry.GULF.map { it to (counts[it] ?: 0) }
        } else {
            // Gulf countries with titles first, then the other countries by count
            val gulf = ArabCountry.GULF.filter { (counts[it] ?: 0) > 0 }
            // Ties in count fall back to enum order, which keeps the list stable between calls.
            val world = counts.keys.filter { !it.gulf }.sortedWith(
                compareByDescending<ArabCountry> { counts[it] }.thenBy { it.ordinal },
            )
            (gulf + world).map { it to counts.getValue(it) }
        }
        val reachable = countryScoped
        val classicPool = reachable.filter { it.era == CatalogEra.CLASSIC }
        val modernPool = reachable.filter { it.era == CatalogEra.MODERN }
        val classicDecades = classicDecades(classicPool)
        // countries, era-scoped total, classic, modern, country-scoped total, decades, indexing
        return RegionalFacets(
            countries,
            eraScoped.size,
            classicPool.size,
            modernPool.size,
            countryScoped.size,
            classicDecades,
            building,
        ).also { facets ->
            if (query.country != null && query.country !in facets.countries.map { it.first })
                Log.i(TAG, "Country ${query.country} has no titles in ${collection.key} yet")
        }
    }

    /**
     * Decade options for the classic pool: offered only when there are at least
     * [MIN_CLASSIC_FOR_DECADES] classic titles and at least two decades with [MIN_PER_DECADE] titles.
     */
    private fun classicDecades(classic: List<RegionalTitle>): List<Pair<Int, Int>> {
        // Titles without a year count toward this threshold but not toward any decade.
        if (classic.size < MIN_CLASSIC_FOR_DECADES) return emptyList()
        val byDecade = classic.mapNotNull { it.year }.groupingBy { Eras.decadeOf(it) }.eachCount()
        // For example, 12 classic titles split 1970s:5, 1980s:4, 1990s:3 are offered. With
        // 1970s:10 and 1980s:2 only one decade reaches 3, so nothing is offered. Once offered,
        // every decade is listed in ascending order, including those under the minimum.
        if (byDecade.values.count { it >= MIN_PER_DECADE } < 2) return emptyList()
        return byDecade.entries.sortedBy { it.key }.map { it.key to it.value }
    }

    /** The collection's first [limit] titles, optionally only one country's. */
    fun lane(collection: CatalogCollection, limit: Int, country: ArabCountry? = null): List<UnifiedContent> =
        inCollection(collection).filter { matchesCountry(it, country) }.take(limit).map { it.content }

    /** Log line: title counts per regional collection and per source. */
    fun summary(): String {
        // Each collection goes through inCollection, so building this summary also fills the memo.
        return CatalogCollection.entries.filter { it.regional }.joinToString(" ; ") { collection ->
            val merged = inCollection(collection)
            val perSource = indexes.joinToString(",") { idx ->
                "${idx.source.providerId}:${merged.count { t -> t.content.providers.any { it.providerId == idx.source.providerId } }}"
            }
            // What the primary source alone would show
            val primaryOnly = if (extra.isEmpty()) null else group(
                index.hits(collection.shelf, currentYear()).filter { pageBelongs(it, collection) },
            )
            "${collection.key}=${counts(collection, merged)} sources=[$perSource]" +
                (primaryOnly?.let { " primaryOnly=${counts(collection, it)}" } ?: "")
        }
    }

    private fun counts(collection: CatalogCollection, titles: List<RegionalTitle>): String {
        val countries = (if (collection.gulfOnly) ArabCountry.GULF else ArabCountry.entries).map { c ->
            Triple(c, titles.count { c in it.countries }, titles.count { c in it.countries && it.era == CatalogEra.CLASSIC })
        }
        // Zero-count countries are dropped except in Gulf-only collections.
        val counts = countries.filter { collection.gulfOnly || it.second > 0 }
            .joinToString(",") { "${it.first.key}=${it.second}(c${it.third})" }
        return "${titles.size} [$counts] " +
            "classic=${titles.count { it.era == CatalogEra.CLASSIC }} modern=${titles.count { it.era == CatalogEra.MODERN }} " +
            "noYear=${titles.count { it.year == null }}"
    }

    companion object {
        private const val TAG = "ContentLayer.Regional"
        private const val MIN_CLASSIC_FOR_DECADES = 12
        private const val MIN_PER_DECADE = 3
    }
}
