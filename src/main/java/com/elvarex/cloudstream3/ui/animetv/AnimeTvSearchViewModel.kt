package com.elvarex.cloudstream3.ui.animetv

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.ui.wolf.WolfAnimeSlayer
import com.elvarex.cloudstream3.ui.wolf.WolfArtwork
import com.elvarex.cloudstream3.ui.wolf.WolfCartoons
import com.elvarex.cloudstream3.ui.wolf.WolfCatalogBrowseViewModel
import com.elvarex.cloudstream3.ui.wolf.WolfCatalogCache
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TV search view model. Streams the grouped progressive search over [SEARCH_KINDS], collapses each
 * update to one card per title through the shared cartoon catalog, and merges successive updates
 * into the cards already shown via [WolfCatalogBrowseViewModel.stableMerge].
 *
 * Every search carries a generation number; `publish()` drops any update from a search that was
 * superseded or cleared.
 */
class AnimeTvSearchViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableLiveData(AnimeTvSearchUiState())
    val state: LiveData<AnimeTvSearchUiState> = _state

    private val current get() = _state.value ?: AnimeTvSearchUiState()

    private var searchJob: Job? = null
    private var debounceJob: Job? = null
    private var generation = 0

    // Whether the content registry has already been synced from CloudStream.
    private var registrySynced = false

    /** Debounced input from the live-search box. */
    fun onQueryChanged(text: String) {
        val q = text.trim()
        debounceJob?.cancel()
        // The pending debounce is cancelled before this check. So typing back to the query already
        // shown both drops the pending search and keeps the current one.
        if (q == current.query && current.phase != AnimeTvSearchPhase.IDLE) return
        // One-character input clears here, but submitNow still runs it, since only blank input
        // clears there.
        if (q.length < MIN_QUERY_LENGTH) {
            clear()
            return
        }
        debounceJob = viewModelScope.launch {
            delay(DEBOUNCE_MS)
            submit(q)
        }
    }

    /** Immediate submit. A blank query resets to the initial state. */
    fun submitNow(text: String) {
        debounceJob?.cancel()
        val q = text.trim()
        if (q.isEmpty()) {
            clear()
            return
        }
        // LOADING counts as settled, so resubmitting a running query does not restart it.
        if (q == current.query && current.phase in settledPhases) return
        submit(q)
    }

    /** Blank or too-short input returns to the initial state. */
    private fun clear() {
        searchJob?.cancel()
        generation++ // invalidate any in-flight search so it cannot publish over this reset
        _state.value = AnimeTvSearchUiState()
    }

    private fun submit(query: String) {
        searchJob?.cancel()
        val gen = ++generation
        _state.value = current.copy(query = query, phase = AnimeTvSearchPhase.LOADING)
        searchJob = viewModelScope.launch {
            try {
                // Sync the registry on first use, and again whenever it has no search sources.
                if (!registrySynced || !hasSearchSources()) {
                    ContentLayerBootstrap.syncFromCloudStream("animeTvSearch")
                    // This flag is set only after a sync that does not throw. A failed sync is
                    // retried on the next search.
                    registrySynced = true
                }
                if (!hasSearchSources()) {
                    // Having no search-capable source is distinct from a search that found
                    // nothing (EMPTY).
                    publish(gen, query, AnimeTvSearchPhase.NO_SOURCES, emptyList())
                    return@launch
                }
                withContext(Dispatchers.IO) {
                    WolfCatalogCache.restoreKindMemory(getApplication())
                    WolfArtwork.restore(getApplication())
                    WolfCartoons.restore(getApplication())
                    WolfAnimeSlayer.restore(getApplication())
                }
                // Stream the grouped progressive search; each update is collapsed to one card per
                // title and merged into the cards already shown.
                var displayed = emptyList<AnimeTvCard>()
                ContentLayerBootstrap.searchService
                    .searchGroupedProgressive(query, SEARCH_KINDS)
                    .map { grouped ->
                        grouped to ContentLayerBootstrap.cartoonCatalog
                            .collapse(grouped.result.flatten(SEARCH_KINDS))
                    }
                    .flowOn(Dispatchers.IO)
                    .collect { (grouped, raw) ->
                    val result = grouped.result
                    val mapped = raw.map(::toSearchCard)
                    val merged = if (displayed.isEmpty()) mapped
                        else WolfCatalogBrowseViewModel.stableMerge(displayed, mapped)
                    Log.i("AnimeTV.Search", "query='$query' merged=${merged.size} raw=${result.diagnostics.rawHitCount} pending=${grouped.pendingProviders} ms=${result.diagnostics.elapsedMs}")
                    val phase = phaseOf(
                        merged.size,
                        grouped.done,
                        result.diagnostics.providersQueried.map { it.success },
                        merged.isNotEmpty() || !grouped.done || isOnline(),
                    )
                    // An empty update never replaces the merge base. The next non-empty update is
                    // still merged against the last cards shown, which keeps their order stable.
                    if (merged.isNotEmpty()) displayed = merged
                    publish(gen, query, phase, merged, morePending = !grouped.done)
                }
                // This save happens only after the stream completes normally. It is skipped on
                // cancellation and on error.
                WolfAnimeSlayer.save(getApplication())
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Log.w("AnimeTV.Search", "query='$query' failed: ${t.message}")
                publish(gen, query, AnimeTvSearchPhase.ERROR, emptyList())
            }
        }
    }

    /**
     * Publishes a result only if [gen] is still the live generation — a stale completion from a
     * search that was cleared/superseded is dropped, so a blank query can never be smeared by an old
     * search's tail.
     * A LOADING update without cards keeps the cards already shown.
     */
    private fun publish(gen: Int, query: String, phase: AnimeTvSearchPhase, cards: List<AnimeTvCard>, morePending: Boolean = false) {
        // Each search captures its generation when it starts, and clear() or a newer submit bumps
        // the counter. A late update from a replaced search therefore fails this check and never
        // overwrites newer state.
        if (gen != generation) return
        // A LOADING update with no cards copies the current state instead of building a new one.
        // The cards already on screen stay while more providers are pending.
        if (phase == AnimeTvSearchPhase.LOADING && cards.isEmpty()) {
            _state.value = current.copy(query = query, phase = phase, morePending = morePending)
            return
        }
        _state.value = AnimeTvSearchUiState(query, phase, cards, morePending)
    }

    /** Whether the active network has internet capability; assumed online if it cannot be checked. */
    private fun isOnline(): Boolean = runCatching {
        val cm = getApplication<Application>().getSystemService(ConnectivityManager::class.java)
        val net = cm?.getNetworkCapabilities(cm.activeNetwork)
        // A null ConnectivityManager or null capabilities counts as offline. Only an exception
        // falls back to online.
        net?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }.getOrDefault(true)

    private suspend fun hasSearchSources(): Boolean =
        ContentLayerBootstrap.registry.enabledProviders().any { ProviderCapability.SEARCH in it.capabilities }

    /** Maps a grouped [UnifiedContent] to a search card. A blank poster becomes null; the subtitle
     * labels the kind. */
    private fun toSearchCard(c: UnifiedContent): AnimeTvCard = AnimeTvCard(
        id = c.id,
        title = c.titles.display,
        posterUrl = WolfArtwork.posterFor(c)?.takeIf { it.isNotBlank() },
        subtitle = AnimeTvKindLabels.cardSubtitle(
            c.mediaKind, c.year, AnimeTvKindLabels.strings(getApplication()),
            c.form, c.mediaTypeLabel,
        ),
        year = c.year,
        unified = c,
        isCompleted = runCatching { AnimeTvResumeSelector.isCompletedMovie(c) }.getOrDefault(false),
    )

    companion object {
        private const val DEBOUNCE_MS = 600L
        private const val TAG = "AnimeTV.Search"
        private const val MIN_QUERY_LENGTH = 2
        private val SEARCH_KINDS = linkedSetOf(MediaKind.Anime, MediaKind.TvSeries, MediaKind.Movie)
        /** Phases an identical submit may no-op against. ERROR excluded, so a retry re-runs. */
        private val settledPhases = setOf(AnimeTvSearchPhase.LOADING, AnimeTvSearchPhase.RESULTS, AnimeTvSearchPhase.EMPTY)

        /**
         * Pure phase classifier: any cards are RESULTS; otherwise LOADING until done, then ERROR when
         * offline or when every queried source failed, else EMPTY.
         */
        fun phaseOf(
            cards: Int,
            done: Boolean,
            sourceSucceeded: List<Boolean>,
            online: Boolean,
        ): AnimeTvSearchPhase = when {
            cards > 0 -> AnimeTvSearchPhase.RESULTS
            !done -> AnimeTvSearchPhase.LOADING
            !online -> AnimeTvSearchPhase.ERROR
            // Examples: [false, false] gives ERROR because every source failed. [true, false]
            // gives EMPTY. An empty list, meaning no sources were reported, also gives EMPTY.
            sourceSucceeded.isNotEmpty() ->
                if (sourceSucceeded.none { it }) AnimeTvSearchPhase.ERROR else AnimeTvSearchPhase.EMPTY
            else -> AnimeTvSearchPhase.EMPTY
        }
    }
}
