/*
 * Turns HOME-capable providers and their library facets into discovery tiles and section lists for
 * one media kind, and serves section and route pages through cachedPage. The tile builders append
 * to a list the caller passes in, so the final tile order follows the order in which the caller
 * invokes them. Provider selection narrows the registry by media kind and an optional id set, then
 * sorts by provider id so section lists come out in a stable order. Section loading reads each
 * provider on its own, so one failing provider does not stop the others.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSection
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSectionPage
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.registry.ContentProviderRegistry
import com.elvarex.cloudstream3.contentlayer.registry.SourceProfiles

/**
 * Builds catalog views (discovery tiles, provider sections and their pages) from the
 * providers in [registry] and their [libraries].
 */
class CatalogService(
    private val registry: ContentProviderRegistry,
    private val libraries: LibraryCatalog,
) {
    private fun regionTiles(
        facets: LibraryFacets,
        lanes:  List<CatalogLane>,
        kind:   MediaKind,
        tiles:  MutableList<DiscoveryTile>,
    ) {
        // Regions come from both the facets and the lanes' own regions, and lanes without a region
        // are skipped.
        val regions = facets.regions +
            lanes.mapNotNull { it.region }
        // distinct() collapses a region listed by both the facets and a lane into a single tile.
        // The sort by key makes the tile order independent of where each region came from.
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
        // Only the first 12 years are used, in the order the facet already holds them; no sorting
        // happens here.
        facets.years.take(12).forEach { y ->
            tiles += DiscoveryTile(DiscoveryKind.YEAR, "year:$y",
                CatalogQuery(kind, year = y))
        }
    }

    private fun statusTiles(
        lanes: List<CatalogLane>,
        kind:  MediaKind,
        tiles: MutableList<DiscoveryTile>,
    ) {
        // A status gets a tile only when some lane carries its category. Tiles follow the
        // declaration order of CatalogStatus.entries, not the order of the lanes.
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
        // Series always comes before movies. Each gets a tile when the facets list its category or
        // any lane uses it.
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
        // Only TvSeries picks the series list; every other kind falls back to the movie
        // collections.
        val cols = if (kind == MediaKind.TvSeries) SERIES_COLLECTIONS else MOVIE_COLLECTIONS
        cols.forEach { c ->
            if (lanes.any { it.category == c } || c in facets.categories) {
                tiles += DiscoveryTile(DiscoveryKind.COLLECTION,
                    "collection:${c.key}",
                    CatalogQuery(kind, category = c))
            }
        }
        // Each OTHER lane gets its own tile with the lane's key, title and browse query. These are
        // not de-duplicated, so two such lanes give two tiles.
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
        val years = items.mapNotNull { it.year }
        // Items without a year are ignored before counting. For example, [2021, 2019] returns
        // empty because the list has fewer than three years.
        if (years.size < 3) return emptyList()
        val distinct = years.distinct().sortedDescending()
        // Three dated items can still share one year. For example, [2020, 2020, 2020] passes the
        // size check but leaves one distinct year, so the result is empty.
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
     * Unlike homeProviders, this matches the kind against the provider's library worlds rather
     * than its mediaKinds. A provider with no library entry gives null here and is excluded.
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
        val out = mutableListOf<Pair<ContentProvider, ProviderHomeSection>>()
        providers.forEach { p ->
            val source = SourceProfiles.isGeneral(p.providerId)
            // runCatching catches anything thrown by homeSections. The failure is logged and
            // replaced by an empty list, so the loop continues with the next provider.
            runCatching { p.homeSections() }
                .onFailure { e ->
                    Log.w("ContentLayer.Catalog", "Sections fail provider=${p.displayName} err=${e.message}")
                }
                .getOrDefault(emptyList())
                .filter { section ->
                    if (!source) true
                    else {
                        // This check runs only for general providers; sections from other
                        // providers are always kept.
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
    ): ProviderHomeSectionPage = cachedPage(
        "${provider.providerId}|${section.index}|${section.name}|${section.data}|$page",
        provider, "section='${section.name}' page=$page",
    ) { provider.homeSectionPage(section, page) }

    /** One page of a library route, loaded through the page cache. */
    suspend fun routePage(
        provider: ContentProvider,
        route: LibraryRoute,
        page: Int,
    ): ProviderHomeSectionPage = cachedPage(
        "route|${provider.providerId}|${route.key}|$page",
        provider, "route=${route.key} page=$page",

    ) { loadRoutePage(provider, route, page) }

    companion object {
        /**
         * Shared by every instance. The order of this list decides the order of the collection
         * tiles for series.
         */
        private val SERIES_COLLECTIONS = listOf(
            CatalogCategory.RECENTLY_ADDED,
            CatalogCategory.RAMADAN,
            CatalogCategory.DUBBED,
            CatalogCategory.SHOWS,
        )
        private val MOVIE_COLLECTIONS = listOf(
            CatalogCategory.RECENTLY_ADDED,
            CatalogCategory.DUBBED,
        )

        /**
         * The match is exact and case-sensitive, so null or any other spelling returns false.
         */
        fun isMovieType(label: String?): Boolean =
            label == "AnimeMovie" || label == "Movie"
    }
}
