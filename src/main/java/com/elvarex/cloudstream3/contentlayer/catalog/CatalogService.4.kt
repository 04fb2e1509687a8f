package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSection
import com.elvarex.cloudstream3.contentlayer.ProviderSearchHit
import com.elvarex.cloudstream3.contentlayer.normalize.DuplicateMatcher

class CatalogService(
    private val classifier: SectionClassifier,
) {
    private fun ofWorld(
        hits: List<ProviderSearchHit>,
        world: MediaKind,
    ): List<ProviderSearchHit> {
        // Movie walks may reach provider rows that only contain title-specific
        // season pages; those must not become Movies catalog entries.
        val matchingKind = hits.filter { hit -> hit.mediaKind == world }
        // Season-page filtering applies to Movies alone; other kinds keep every matching hit.
        if (world != MediaKind.Movie) return matchingKind

        val withoutSeasonPages = DuplicateMatcher.withoutFiledSeasonPages(matchingKind)
        if (withoutSeasonPages.size != matchingKind.size) {
            // Drops every hit equal to a kept one; this list is used only for the log line.
            val removed = matchingKind - withoutSeasonPages.toSet()
            Log.i(
                "ContentLayer.Catalog",
                "Season pages kept out of Movies: ${removed.map { "${it.providerName}:${it.titles.display}" }}",
            )
        }
        return withoutSeasonPages
    }
    private fun orderWalks(providers: List<ContentProvider>, walks: List<WalkProgress>): List<WalkProgress> {
        // Walks follow the order of their providers in the given list; a walk whose provider is
        // missing from it sorts last. Ties keep the walks' input order, e.g. walks [B1, A1, B2]
        // with providers [A, B] give [A1, B1, B2].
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
    private suspend fun walkHome(
        walk: WalkProgress,
        maxPage: Int,
        query: CatalogQuery,
        predicate: (SectionClassifier.Result, String) -> Boolean,
    ) {
        val provider = walk.provider
        val section = walk.section
        if (section == null) {
            walk.end()
            return
        }
        val seen = HashSet<String>()
        for (page in 1..maxPage) {
            val response = sectionPage(provider, section, page) ?: run {
                // The flag is true only when the very first page fails.
                walk.end(page == 1)
                return
            }
            ExplicitContentPolicy.observeRows(section.name, response.rows)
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
            if (unseen.isEmpty()) {
                walk.end()
                return
            }
            walk.add(unseen)
            if (!response.hasNext) {
                walk.end()
                return
            }
        }
        // Reached only when maxPage pages ran without an earlier end.
        walk.finished = true
    }

    // Walks a library route page by page. Stops when there is no next page,
    // when a page brings nothing fresh, or after three pages in a row that
    // yield nothing of the wanted kind.
    private suspend fun walkRoute(walk: WalkProgress, maxPage: Int, world: MediaKind) {
        val route = walk.route ?: run { walk.end(); return }
        val seen = HashSet<String>()
        var zeroPages = 0
        for (page in 1..maxPage) {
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
            // Freshness is judged before the kind filter, so pages holding only other kinds still
            // keep the walk going.
            val relevant = ofWorld(fresh, world)
            walk.add(relevant)
            // Counts consecutive pages with nothing of the wanted kind; any relevant hit resets
            // it.
            if (relevant.isEmpty()) zeroPages += 1 else zeroPages = 0
            if (zeroPages >= 3 || !response.hasNext) {
                walk.end()
                return
            }
        }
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
        val progress = sections.map { (provider, section) -> WalkProgress(provider, section.name, section) }
        val works = progress.map { w ->
            Work(w.provider) { walkHome(w, maxPage, query, predicate) }
        }
        runWithin(4000L, works)
        // Reads whatever pages the walks had stored when runWithin returned; a missing page counts
        // as empty.
        return progress.flatMap { w -> (0 until w.pagesUsed).flatMap { w.page(it).orEmpty() } }
            .map { it.providerId to it.url }.toHashSet()
    }

    private class Work<T>(
        val provider: ContentProvider,
        val block: suspend () -> T,
    ) {
        /**
         * Volatile so a write from the running block is visible to a reader on another thread.
         */
        @Volatile var done = false
        @Volatile var result: T? = null
    }
}
