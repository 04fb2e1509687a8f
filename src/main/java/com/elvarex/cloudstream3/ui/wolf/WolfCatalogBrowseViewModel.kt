package com.elvarex.cloudstream3.ui.wolf

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogFacets
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogQuery
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogSort
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.regional.CatalogCollection
import com.elvarex.cloudstream3.contentlayer.regional.RegionalStatus
import com.elvarex.cloudstream3.ui.WatchType
import com.elvarex.cloudstream3.ui.animetv.AnimeTvCard
import com.elvarex.cloudstream3.ui.animetv.WolfTitleRefs
import com.elvarex.cloudstream3.utils.DataStoreHelper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

class WolfCatalogBrowseViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableLiveData(WolfBrowseState())
    val state: LiveData<WolfBrowseState> = _state

    /**
     * Per-query result cache (keyed by the query at page 1): returning to this
     * grid restores it instantly instead of refetching everything.
     */
    private val results = HashMap<String, WolfBrowseState>()
    private var job: Job? = null

    fun start(query: CatalogQuery) {
        // Only the first call applies.
        if (_state.value?.query != null) return

        // Watch index versions so a collection still indexing refreshes the
        // grid when its index is updated.
        query.collection?.let { watchIndex(it) }
        setQuery(query)
    }

    private var watchingIndex = false

    private fun watchIndex(collection: CatalogCollection) {
        // Only one watcher per ViewModel, bound to the collection of the first query.
        if (watchingIndex) return
        watchingIndex = true
        val ctx = getApplication<Application>()
        val versions = if (collection.regional) {
            WolfRegional.ensureFresh(ctx, "browse")
            WolfRegional.status.map { it.version }
        } else {
            WolfCartoons.ensureFresh(ctx, "browse")
            ContentLayerBootstrap.cartoonIndex.status.map { it.version }
        }
        viewModelScope.launch {
            // Skip the initial value; any later version change means the
            // index was republished → refetch the current page silently.
            versions.distinctUntilChanged().drop(1).collect {
                val current = _state.value ?: return@collect
                val q = current.query ?: return@collect
                if (q.collection == null || current.loadingMore) return@collect
                // A version change while a fetch is active or more pages are loading is skipped,
                // never queued.
                if (job?.isActive != true) {
                    job = viewModelScope.launch { fetch(q, append = false) }
                }
            }
        }
    }

    fun setQuery(query: CatalogQuery, useCache: Boolean = true) {
        // Queries are always normalized to page 1, so cache keys and page checks start from it.
        val q = query.copy(page = 1)
        job?.cancel()
        autoPages = 0

        // Instant restore from the query cache.
        if (useCache) {
            results[q.cacheKey]?.let { cached ->
                _state.value = cached
                // Collections still refresh in the background so newly
                // indexed items appear without the user doing anything.
                if (q.collection != null) {
                    job = viewModelScope.launch { fetch(q, append = false) }
                }
                return
            }
        }

        // Keep the previously learned facets/regional snapshot so chips don't
        // flicker away while reloading.
        val old = _state.value
        _state.value = WolfBrowseState(
            query = q,
            loading = true,
            facets = old?.facets ?: CatalogFacets(),
            regional = old?.regional.takeIf { q.collection != null && old?.query?.collection == q.collection },
        )
        job = viewModelScope.launch { fetch(q, append = false) }
    }

    /** Pages requested automatically since the last user action or new query. */
    private var autoPages = 0

    /** User-requested next page; resets the auto-paging budget. */
    fun loadMore() {
        autoPages = 0
        requestNext()
    }

    companion object {
        /** Minimum cards a page must add before auto-paging stops chasing. */
        private const val MIN_PAGE_GROWTH = 12
        private const val TAG = "WOLF.CatalogBrowse"
        /** Upper bound of consecutive automatically requested pages. */
        private const val MAX_AUTO_PAGES = 3
        private const val PENDING_RETRY_MS = 2500L
        private const val PENDING_ROUNDS = 4

        /**
         * Order-preserving merge: the previous card order is kept, entries
         * still present take the fresh data, entries no longer present drop
         * out, and only new ids append in the fresh order.
         */
        fun stableMerge(old: List<AnimeTvCard>, fresh: List<AnimeTvCard>): List<AnimeTvCard> {
            // With nothing shown yet, the fresh list is returned unchanged. Example: old [A,B,C]
            // and fresh [C,D,A] give [A,C,D]: B drops out and D appends.
            if (old.isEmpty()) return fresh
            val freshById = fresh.associateBy { it.id }
            val kept = old.mapNotNull { freshById[it.id] }
            val keptIds = kept.map { it.id }.toHashSet()
            val added = fresh.filter { it.id !in keptIds }
            return kept + added
        }
    }

    private fun requestNext() {
        val s = _state.value ?: return
        val q = s.query ?: return
        if (s.loading || s.loadingMore || s.error || !s.hasNext) return
        // loadingMore is set before launching, so repeated calls return at the guard above.
        _state.value = s.copy(loadingMore = true)
        // Any running fetch, such as a background refresh, is cancelled so it can't overwrite the
        // appended page.
        job?.cancel()
        job = viewModelScope.launch { fetch(q.copy(page = q.page + 1), append = true) }
    }

    fun retry() {
        val q = _state.value?.query ?: return
        // This skips the cache so a retry always refetches.
        setQuery(q, useCache = false)
    }

    private var artworkJob: Job? = null
    private var pendingArtwork: List<UnifiedContent>? = null

    /**
     * Backfill artwork through the shared WolfArtwork pipeline. A grid already
     * backfilling queues the latest items instead of starting a second job.
     */
    private fun backfillArtwork(items: List<UnifiedContent>) {
        if (artworkJob?.isActive == true) {
            // Only the latest queued list is kept, so earlier queued lists are replaced.
            pendingArtwork = items
            return
        }
        val ctx = getApplication<Application>()
        artworkJob = viewModelScope.launch {
            var batch: List<UnifiedContent>? = items
            while (batch != null) {
                // batch!! is needed because a captured var can't be smart-cast. A failing batch
                // still lets the queued batch run.
                runCatching { WolfArtwork.backfill(ctx, batch!!) { applyArtwork() } }
                batch = pendingArtwork
                pendingArtwork = null
            }
        }
    }

    private fun applyArtworkPatch(list: List<AnimeTvCard>): List<AnimeTvCard> =
        list.map { card ->
            if (card.posterUrl != null) card
            else card.unified?.let { c -> WolfArtwork.posterFor(c)?.let { card.copy(posterUrl = it) } } ?: card
        }

    /** Apply freshly backfilled posters to the visible grid AND the cache. */
    private fun applyArtwork() {
        // The cache is patched too, so a restored grid shows the backfilled posters.
        results.replaceAll { _, s -> s.copy(cards = applyArtworkPatch(s.cards)) }
        _state.value?.let { s ->
            val patched = applyArtworkPatch(s.cards)
            // State is emitted only when a poster was actually added.
            if (patched != s.cards) _state.value = s.copy(cards = patched)
        }
    }

    private suspend fun fetch(query: CatalogQuery, append: Boolean, pendingRound: Int = 0) {
        val isSync = query.collection != null
        // Cartoon collections are the non-regional ones.
        val isCartoon = query.collection?.regional == false
        val page = try {
            withContext(Dispatchers.IO) {
                // Restore the local index before browsing it.
                if (isSync) {
                    if (isCartoon) {
                        WolfCartoons.restore(getApplication())
                    } else {
                        WolfRegional.restore(getApplication())
                    }
                }
                ContentLayerBootstrap.catalogService.browse(query)
            }
        } catch (ce: CancellationException) {
            // Rethrown so a cancelled fetch never records an error or a null page.
            throw ce
        } catch (e: Exception) {
            Log.w(TAG, "Browse failed key='${query.cacheKey}' page=${query.page}: ${e.message}")
            null
        }

        val prior = _state.value ?: WolfBrowseState()
        // Drop results for a query that is no longer shown or for an older page.
        if (prior.query?.cacheKey != query.cacheKey) return
        if ((prior.query?.page ?: 0) > query.page) return

        if (page == null) {
            // A failure while cards are visible keeps them and only clears the paging spinner. The
            // error state is shown only when there is nothing to show.
            _state.value = if (append || prior.cards.isNotEmpty())
                prior.copy(loadingMore = false, pendingProviders = emptyList())
            else prior.copy(loading = false, error = true)
            return
        }

        // Providers still answering get another round after a short delay.
        val retryPending = !isSync && page.pendingProviders.isNotEmpty() && pendingRound < PENDING_ROUNDS

        // While the regional index is still building, expose its progress.
        val regional = page.regional
        val progress = if (regional != null && regional.indexing) {
            val status: RegionalStatus = if (isCartoon) ContentLayerBootstrap.cartoonIndex.akwam.status.value
            else WolfRegional.currentStatus()
            status.withFacts to status.listed
        } else null

        // An empty first page is retried while providers are still pending, at most 4 rounds of
        // 2.5 s. Failed providers then become an error, and only a fully answered empty query is
        // remembered as empty.
        if (!append && page.items.isEmpty() && prior.cards.isEmpty() && !isSync) {
            if (retryPending) {
                delay(PENDING_RETRY_MS)
                // Recursion depth is bounded by PENDING_ROUNDS through pendingRound.
                fetch(query, false, pendingRound + 1)
                return
            }
            if (page.failedProviders.isNotEmpty()) {
                _state.value = prior.copy(loading = false, error = true, facets = page.facets,
                    failedProviders = page.failedProviders)
                return
            }
            if (page.pendingProviders.isEmpty()) {
                WolfDiscoveryMemory.markEmpty(query)
            }
        }

        // IO because the watch-state lookups touch DataStore.
        val items = withContext(Dispatchers.IO) {
            // If the watch state can't be read, nothing is treated as watched.
            val watched = runCatching {
                DataStoreHelper.allBookmarkedData.filter {
                    val id = it.id
                    id != null && DataStoreHelper.getResultWatchState(id) != WatchType.NONE
                }
            }.getOrDefault(emptyList())
            val seenIds = watched.mapNotNull { it.id }.toSet()
            val seenUrls = WolfTitleRefs.withKnownUrls(watched.map { it.url })
            page.items.map { it.toCatalogCard(seenIds, seenUrls) }
        }

        val cur = _state.value ?: WolfBrowseState()
        // State can change while the watch-state lookups run, so the stale checks are repeated
        // after the IO hop.
        if (cur.query?.cacheKey != query.cacheKey) return // stale response
        if ((cur.query?.page ?: 0) > query.page) return // older page arrived late

        // Under DEFAULT sort the grid keeps its card order across refreshes and pages. Other sorts
        // take the fresh order as-is, so a reorder is shown exactly.
        val cards = if (query.sort == CatalogSort.DEFAULT) stableMerge(prior.cards, items) else items
        // This can be negative when cards drop out in the merge, which also counts toward
        // auto-paging.
        val added = cards.size - prior.cards.size

        // Positional arguments, so this order must match WolfBrowseState's constructor.
        val merged = WolfBrowseState(
            query,
            cards,
            isSync && cards.isEmpty() && progress != null,
            false,
            false,
            page.hasNext,
            page.facets,
            page.failedProviders,
            if (!retryPending && progress == null) emptyList() else page.pendingProviders,
            page.regional,
            progress,
        )
        // The entry is keyed at page 1, so every page of a query overwrites one entry holding the
        // accumulated cards.
        results[query.copy(page = 1).cacheKey] = merged
        _state.value = merged
        Log.i(TAG, "Browse key='${query.cacheKey}' page=${query.page} cards=${cards.size} added=$added pending=${page.pendingProviders} ms=${page.elapsedMs}")

        if (cards.any { it.posterUrl == null }) {
            backfillArtwork(page.items)
        }

        if (!retryPending) {
            // Keep paging automatically while pages add too few cards.
            if (!isSync && page.hasNext && added < MIN_PAGE_GROWTH && autoPages < MAX_AUTO_PAGES) {
                // Collections never auto-page. The budget of MAX_AUTO_PAGES is reset by loadMore
                // and setQuery.
                autoPages++
                requestNext()
            }
            return
        }
        // The same page is fetched again while providers are pending, and the same stale checks
        // apply to it.
        delay(PENDING_RETRY_MS)
        fetch(query, append, pendingRound + 1)
    }
}
