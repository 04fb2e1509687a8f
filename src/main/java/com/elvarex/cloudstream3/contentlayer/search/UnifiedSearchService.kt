/*
 * Fans one search query out to every SEARCH-capable provider whose media kinds match, then merges
 * the provider hits into deduplicated UnifiedContent. search returns one flat list for a single
 * kind. searchGrouped and searchGroupedProgressive split results by kind through groupByKind,
 * which merges duplicates only inside a kind, folds anime/movie twins, drops unplayable items and
 * moves exact-title matches to the front. The one-shot methods gather hits through fanOut, which
 * records one ProviderQueryStat per provider and turns a thrown provider error into an empty hit
 * list. The progressive variant instead streams cumulative snapshots as providers finish.
 */
package com.elvarex.cloudstream3.contentlayer.search

import com.elvarex.cloudstream3.contentlayer.catalog.SectionClassifier
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.ProviderQueryStat
import com.elvarex.cloudstream3.contentlayer.ProviderSearchHit
import com.elvarex.cloudstream3.contentlayer.SearchDiagnostics
import com.elvarex.cloudstream3.contentlayer.UnifiedSearchResult
import com.elvarex.cloudstream3.contentlayer.normalize.DuplicateMatcher
import com.elvarex.cloudstream3.contentlayer.normalize.FilmIdentity
import com.elvarex.cloudstream3.contentlayer.normalize.PlayableContent
import com.elvarex.cloudstream3.contentlayer.registry.ContentProviderRegistry
import com.elvarex.cloudstream3.contentlayer.registry.SourceProfiles
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlin.time.TimeSource


/**
 * Runs one query across all SEARCH-capable, in-scope providers and merges the
 * results into deduplicated [UnifiedContent].
 */
class UnifiedSearchService(
    private val registry: ContentProviderRegistry = ContentProviderRegistry.shared,
) {
    /**
     * @param mediaKind Scope of the search. Defaults to [MediaKind.Anime]; only
     *   providers declaring this kind are queried.
     */
    suspend fun search(query: String, mediaKind: MediaKind = MediaKind.Anime): UnifiedSearchResult {
        // Every diagnostics elapsedMs is measured from this mark, so it covers provider filtering
        // and merging as well as the provider calls themselves.
        val startMark = TimeSource.Monotonic.markNow()
        // Only providers that declare mediaKind are queried; a SEARCH-capable provider holding
        // only other kinds is skipped entirely.
        val providers = registry.withCapability(ProviderCapability.SEARCH)
            .filter { mediaKind in it.mediaKinds }
        Log.i(TAG, "Unified search query='$query' kind=$mediaKind providers=${providers.map { it.displayName }}")

        // With no matching provider, the method returns an empty item list and zero-count
        // diagnostics with no provider stats instead of failing.
        if (providers.isEmpty()) {
            Log.w(TAG, "No SEARCH-capable providers enabled for $mediaKind")
            return UnifiedSearchResult(query = query, items = emptyList(), diagnostics = emptyDiagnostics(startMark.elapsedNow().inWholeMilliseconds))
        }

        // A provider that throws contributes no hits and a failed stat, so hits can be empty even
        // when providers were queried.
        val (hits, stats) = fanOut(providers) { it.search(query, mediaKind) }

        val groups = DuplicateMatcher.group(hits)
        // Grouping happens before the playable filter, so a group still counts toward
        // duplicateGroups even when its merged item is hidden here.
        val merged = PlayableContent.visible(groups.map(DuplicateMatcher::toUnifiedContent))
        // Only groups with more than one hit count: hits A1 and B1 matched together plus a lone C2
        // give two groups and a count of 1.
        val duplicateGroups = groups.count { it.hits.size > 1 }
        val total = startMark.elapsedNow().inWholeMilliseconds

        Log.i(TAG, "Unified search done raw=${hits.size} merged=${merged.size} duplicateGroups=$duplicateGroups ms=$total")
        logDuplicateGroups(groups)

        return UnifiedSearchResult(
            query = query,
            items = merged,
            diagnostics = SearchDiagnostics(
                providersQueried = stats,
                rawHitCount = hits.size,
                mergedCount = merged.size,
                duplicateGroups = duplicateGroups,
                elapsedMs = total,
            ),
        )
    }

    /**
     * One query across every SEARCH-capable provider holding any of [kinds],
     * merged ONLY within each kind — never across kinds.
     */
    suspend fun searchGrouped(
        query: String,
        kinds: Set<MediaKind> = MediaKind.entries.toSet(),
    ): UnifiedGroupedSearchResult {
        // Providers holding any requested kind are kept even if they also hold other kinds; hits
        // of unrequested kinds are dropped later in groupByKind.
        val startMark = TimeSource.Monotonic.markNow()
        // sortedBy on a Boolean puts false first, so direct sources come before catalog-evidence
        // ones, and the stable sort keeps registry order inside each side; fanOut preserves this
        // order in the hit list handed to the matcher.
        val providers = registry.withCapability(ProviderCapability.SEARCH)
            .filter { provider -> provider.mediaKinds.any { it in kinds } }
            // Catalog-evidence providers sort after the direct sources.
            .sortedBy { SourceProfiles.isCatalogEvidence(it.providerId) }
        Log.i(TAG, "Grouped search query='$query' kinds=$kinds providers=${providers.map { it.displayName }}")

        // The empty result still has one entry per requested kind, each an empty list, so callers
        // can index byKind by any kind they asked for.
        if (providers.isEmpty()) {
            return UnifiedGroupedSearchResult(
                query = query,
                byKind = kinds.associateWith { emptyList() },
                diagnostics = emptyDiagnostics(startMark.elapsedNow().inWholeMilliseconds),
            )
        }

        // Each provider answers for all of its kinds in a single call; the split by kind happens
        // only in groupByKind.
        val (hits, stats) = fanOut(providers) { it.searchAllKinds(query) }
        return groupByKind(query, kinds, hits, stats, startMark.elapsedNow().inWholeMilliseconds)
    }

    /**
     * Fans out like [searchGrouped], merges per kind and emits cumulative
     * snapshots, never deltas:
     *
     * - results completing inside [firstEmitMs] are collected silently and
     *   emitted as ONE snapshot;
     * - after that, a new snapshot re-groups the full accumulated set each
     *   time another provider finishes;
     * - each provider is bounded by [providerTimeoutMs]; a timeout is recorded
     *   as a failed provider stat.
     */
    fun searchGroupedProgressive(
        query: String,
        kinds: Set<MediaKind> = MediaKind.entries.toSet(),
        firstEmitMs: Long = 2_500,
        providerTimeoutMs: Long = 15_000,
    ): Flow<ProgressiveSearchUpdate> = channelFlow {
        // channelFlow lets the launched provider coroutines run as children of the collector, and
        // the work starts only when the flow is collected.
        val startMark = TimeSource.Monotonic.markNow()
        val providers = registry.withCapability(ProviderCapability.SEARCH)
            .filter { provider -> provider.mediaKinds.any { it in kinds } }
            .sortedBy { SourceProfiles.isCatalogEvidence(it.providerId) }
        Log.i(TAG, "Progressive search query='$query' kinds=$kinds providers=${providers.map { it.displayName }}")

        // The lock guards hitsByProvider, stats and pending, which provider coroutines write and
        // snapshot() reads, possibly from different threads depending on the dispatcher.
        val lock = Any()
        // One slot per provider index keeps snapshot hits in provider order regardless of
        // completion order; a null slot means that provider has not finished and adds nothing.
        val hitsByProvider = arrayOfNulls<List<ProviderSearchHit>>(providers.size)
        val stats = ArrayList<ProviderQueryStat>()
        // A provider's id leaves this set when it finishes, whether it succeeded, failed or timed
        // out, so an empty set means done.
        val pending = providers.map { it.providerId }.toMutableSet()
        // A conflated channel holds at most one wake-up, so several providers finishing between
        // two receives wake the loop once; the next snapshot still includes all of them because it
        // rereads the shared state.
        val signal = Channel<Unit>(Channel.CONFLATED)

        fun remaining(): Int = synchronized(lock) { pending.size }

        // Each snapshot regroups the entire accumulated hit set, and stats is copied so later
        // appends do not change an already emitted result.
        fun snapshot(): ProgressiveSearchUpdate = synchronized(lock) {
            val merged = hitsByProvider.flatMap { it.orEmpty() }
            ProgressiveSearchUpdate(
                result = groupByKind(query, kinds, merged, stats.toList(), startMark.elapsedNow().inWholeMilliseconds),
                pendingProviders = pending.toList(),
            )
        }

        providers.forEachIndexed { index, provider ->
            launch {
                val providerStart = TimeSource.Monotonic.markNow()
                // Three outcomes are possible: null on timeout, a failed Result when the provider
                // throws, or a successful Result with hits.
                val outcome = withTimeoutOrNull(providerTimeoutMs) {
                    runCatching { provider.searchAllKinds(query) }
                }
                val ms = providerStart.elapsedNow().inWholeMilliseconds
                val hits = outcome?.getOrNull().orEmpty()
                // With providerTimeoutMs of 15000 and a stalled provider, outcome is null, error
                // becomes "timeout after 15000ms" and hits is empty; an exception with no message
                // yields "failed".
                val error = when {
                    outcome == null -> "timeout after ${providerTimeoutMs}ms"
                    outcome.isFailure -> outcome.exceptionOrNull()?.message ?: "failed"
                    else -> null
                }
                // Results are stored before signalling, so the loop woken by trySend already sees
                // this provider's hits and its removal from pending.
                synchronized(lock) {
                    hitsByProvider[index] = hits
                    pending.remove(provider.providerId)
                    stats += ProviderQueryStat(provider.providerId, provider.displayName, error == null, hits.size, ms, error)
                }
                if (error == null) {
                    Log.i(TAG, "Provider search ok name=${provider.displayName} count=${hits.size} ms=$ms")
                } else {
                    Log.w(TAG, "Provider search fail name=${provider.displayName} err=$error ms=$ms")
                }
                // trySend on a conflated channel does not suspend; an unreceived earlier signal is
                // simply replaced.
                signal.trySend(Unit)
            }
        }

        // Hold the first snapshot until every provider has answered or
        // firstEmitMs has passed.
        withTimeoutOrNull(firstEmitMs) { while (remaining() > 0) signal.receive() }
        // Example with three providers: if two finish within firstEmitMs, the first snapshot lists
        // one pending; when the third finishes, a final snapshot with done true is emitted and the
        // loop ends. With no providers, one empty done snapshot is sent.
        while (true) {
            send(snapshot())
            if (remaining() <= 0) break
            signal.receive()
        }
    }

    /**
     * Merges the hits into per-kind groups; duplicates are matched only within
     * a kind.
     */
    private fun groupByKind(
        query: String,
        kinds: Set<MediaKind>,
        rawHits: List<ProviderSearchHit>,
        stats: List<ProviderQueryStat>,
        elapsed: Long,
    ): UnifiedGroupedSearchResult {
        // Season-page correction runs over all raw hits before the kind filter, and hits of
        // unrequested kinds are discarded afterwards.
        val hits = DuplicateMatcher.correctSeasonPages(rawHits)
            .filter { it.mediaKind in kinds }
        var duplicateGroups = 0
        // Every requested kind gets an entry even when empty, and duplicateGroups accumulates
        // across all kinds.
        val result = kinds.associateWith { kind ->
            val kindGroups = DuplicateMatcher.group(hits.filter { it.mediaKind == kind })
            duplicateGroups += kindGroups.count { it.hits.size > 1 }
            logDuplicateGroups(kindGroups)
            kindGroups.map(DuplicateMatcher::toUnifiedContent)
        }
        // Anime and movie groups never show the same film twice.
        val postFold = result.toMutableMap()
        val anime = postFold[MediaKind.Anime]
        val movies = postFold[MediaKind.Movie]
        // Twin folding runs only when both Anime and Movie were requested; FilmIdentity.foldTwins
        // supplies replacement lists for both kinds.
        if (anime != null && movies != null) {
            val folded = FilmIdentity.foldTwins(anime, movies)
            postFold[MediaKind.Anime] = folded.first
            postFold[MediaKind.Movie] = folded.second
        }

        // Only items with a playable path stay visible; the rest are counted
        // as notPlayable.
        var hiddenUnplayable = 0
        // Filtering follows folding; a Movie list of 5 items with 3 visible adds 2 to
        // hiddenUnplayable.
        val finalByKind = postFold.mapValues { (_, kindItems) ->
            val playable = PlayableContent.visible(kindItems)
            hiddenUnplayable += kindItems.size - playable.size
            // Exact-title items float to the top of their group.
            exactTitlesFirst(query, playable)
        }
        // mergedCount counts only visible items, while rawHitCount counts hits after season
        // correction and the kind filter, not the raw input.
        val merged = finalByKind.values.sumOf { it.size }
        val byKind = finalByKind.mapValues { it.value.size }
        Log.i(TAG, "Grouped search done raw=${hits.size} merged=$merged notPlayable=$hiddenUnplayable perKind=$byKind ms=$elapsed")
        return UnifiedGroupedSearchResult(
            query = query,
            byKind = finalByKind,
            diagnostics = SearchDiagnostics(
                providersQueried = stats,
                rawHitCount = hits.size,
                mergedCount = merged,
                duplicateGroups = duplicateGroups,
                elapsedMs = elapsed,
            ),
        )
    }

    /** Exact-title items float to the top of their group (stable partition). */
    internal fun exactTitlesFirst(
        query: String,
        items: List<UnifiedContent>,
    ): List<UnifiedContent> {
        // partition keeps relative order in both halves; when nothing matches exactly, the
        // original list is returned unchanged.
        val (exact, rest) = items.partition { isExactTitle(query, it) }
        return if (exact.isEmpty()) items else exact + rest
    }

    /**
     * Runs [request] against every provider concurrently and gathers hits plus
     * per-provider stats.
     */
    private suspend fun fanOut(
        providers: List<ContentProvider>,
        request: suspend (ContentProvider) -> List<ProviderSearchHit>,
    ): Pair<List<ProviderSearchHit>, List<ProviderQueryStat>> = coroutineScope {
        // The async children can run in parallel on a multithreaded dispatcher, so every append to
        // the shared stats list is synchronized.
        val stats = ArrayList<ProviderQueryStat>()
        // awaitAll returns results in provider order, so allHits follows the sorted provider list,
        // while stats follow completion order.
        val deferred = providers.map { provider ->
            async {
                val providerStart = TimeSource.Monotonic.markNow()
                runCatching {
                    val hits = request(provider)
                    val elapsed = providerStart.elapsedNow().inWholeMilliseconds
                    synchronized(stats) {
                        stats += ProviderQueryStat(provider.providerId, provider.displayName, true, hits.size, elapsed)
                    }
                    Log.i(TAG, "Provider search ok name=${provider.displayName} count=${hits.size} ms=$elapsed")
                    hits
                }.getOrElse { error ->
                    val elapsed = providerStart.elapsedNow().inWholeMilliseconds
                    synchronized(stats) {
                        stats += ProviderQueryStat(provider.providerId, provider.displayName, false, 0, elapsed, error.message)
                    }
                    Log.w(TAG, "Provider search fail name=${provider.displayName} err=${error.message}")
                    emptyList()
                }
            }
        }
        val allHits = deferred.awaitAll().flatten()
        val statsCopy = synchronized(stats) { stats.toList() }
        allHits to statsCopy
    }

    /**
     * Only groups of two or more hits are logged; singletons are skipped.
     */
    private fun logDuplicateGroups(groups: List<DuplicateMatcher.MergeGroup>) {
        groups.filter { it.hits.size > 1 }.forEach { group ->
            val members = group.hits.joinToString { "${it.providerName}:${it.titles.display}" }
            Log.i(TAG, "Merged duplicate group size=${group.hits.size} members=[$members]")
        }
    }

    private fun emptyDiagnostics(elapsedMs: Long) = SearchDiagnostics(
        providersQueried = emptyList(),
        rawHitCount = 0,
        mergedCount = 0,
        duplicateGroups = 0,
        elapsedMs = elapsedMs,
    )

    companion object {
        private const val TAG = "ContentLayer.Search"
    }
}


/**
 * Returns false when the query folds to blank. Otherwise it compares the folded, trimmed query
 * with each non-null title field, so the query "  Naruto " matches the title "Naruto"; any other
 * equivalence depends on SectionClassifier.fold.
 */
fun isExactTitle(query: String, item: UnifiedContent): Boolean {
    val normalizedQuery = SectionClassifier.fold(query).trim()
    if (normalizedQuery.isEmpty()) return false

    val titles = item.titles
    return listOfNotNull(
        titles.display,
        titles.arabic,
        titles.english,
        titles.romaji,
        titles.original,
    ).any { SectionClassifier.fold(it).trim() == normalizedQuery }
}
