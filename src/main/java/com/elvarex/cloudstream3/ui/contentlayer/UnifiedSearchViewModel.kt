/*
 * A ViewModel that keeps one LiveData screen state for a unified search screen. It updates that
 * state from three paths: a plain status refresh, a manual provider refresh and a query search.
 * Each path may call ContentLayerBootstrap.syncFromCloudStream, then reads provider counts from
 * APIHolder and the content-layer registry, and writes a copied state with readable status text.
 * Only one search job is tracked at a time, so a new or blank query cancels the previous search
 * before that search can publish its results.
 */
package com.elvarex.cloudstream3.ui.contentlayer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.elvarex.api.Log
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.ContentLayerSyncResult
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderCapability

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class UnifiedSearchViewModel : ViewModel() {
    companion object {
        private const val TAG = "ContentLayer.UI.Search"
    }

    /**
     * The state starts as a default UnifiedSearchUiState, but every read still falls back to a
     * fresh default because LiveData.value is nullable.
     */
    private val _state = MutableLiveData(UnifiedSearchUiState())
    val state: LiveData<UnifiedSearchUiState> = _state

    /**
     * Holds the latest search launch so that the next search call can cancel it, which stops an
     * older query from overwriting a newer query's results.
     */
    private var searchJob: Job? = null

    /**
     * Reports the current counts without syncing first, since rebuild is false.
     */
    fun refreshRegistryStatus() {
        viewModelScope.launch {
            publishStatus(rebuild = false)
        }
    }

    fun refreshProviders() {
        viewModelScope.launch {
            _state.value = (_state.value ?: UnifiedSearchUiState()).copy(
                isLoading = true,
                statusText = "Refreshing providers…"
            )
            Log.i(TAG, "Manual Refresh Providers pressed")
            // A sync failure becomes status text; on success, the returned sync result is passed
            // on as the hint, so publishStatus shows the counts from this sync rather than the
            // stored lastSyncResult.
            val result = runCatching {
                ContentLayerBootstrap.syncFromCloudStream(reason = "unifiedSearchRefresh")
            }
            result.onFailure { e ->
                Log.w(TAG, "Refresh Providers failed err=${e.message}")
                _state.value = (_state.value ?: UnifiedSearchUiState()).copy(
                    isLoading = false,
                    statusText = "Refresh failed: ${e.message}"
                )
                // Returns before publishStatus, so the provider labels and counts from the last
                // successful publish stay on screen.
                return@launch
            }
            publishStatus(rebuild = false, syncHint = result.getOrNull())
        }
    }

    /**
     * With rebuild true, this syncs before counting; a non-null syncHint takes precedence over the
     * stored lastSyncResult for the displayed totals.
     */
    private suspend fun publishStatus(
        rebuild: Boolean,
        syncHint: ContentLayerSyncResult? = null
    ) {
        if (rebuild) {
            ContentLayerBootstrap.syncFromCloudStream(reason = "publishStatus")
        }
        // Both collection sizes are read inside their own withLock blocks.
        val apis = APIHolder.apis.withLock { APIHolder.apis.size }
        val all = APIHolder.allProviders.withLock { APIHolder.allProviders.size }
        val enabled = ContentLayerBootstrap.registry.enabledProviders()
        val search = enabled.filter { ProviderCapability.SEARCH in it.capabilities }
        val sync = syncHint ?: ContentLayerBootstrap.lastSyncResult
        // Counts from a sync result win; without one, the larger live size is shown, so apis=12
        // and allProviders=15 display 15.
        val displayApiCount = sync?.cloudStreamApiCount ?: maxOf(apis, all)
        val displayRegistered = sync?.registeredCount ?: enabled.size
        Log.i(
            TAG,
            "Status cloudStreamApis=$apis allProviders=$all contentLayer=$displayRegistered searchCapable=${search.size} names=${enabled.map { it.displayName }}"
        )
        val labels = enabled.map { p ->
            "${p.displayName} [${p.capabilities.joinToString(",") { it.name }}]"
        }
        val current = _state.value ?: UnifiedSearchUiState()
        val status = buildString {
            append("CloudStream APIs discovered: $displayApiCount\n")
            append("ContentLayer providers registered: $displayRegistered\n")
            append("SEARCH-capable: ${search.size}")
            // The raw sizes are appended only when they disagree, giving a suffix such as "
            // (apis=12 allProviders=15)".
            if (apis != all) {
                append(" (apis=$apis allProviders=$all)")
            }
        }
        _state.value = current.copy(
            isLoading = false,
            statusText = status,
            providerLabels = labels,
            cloudStreamApiCount = displayApiCount,
            registeredCount = displayRegistered,
            searchCapableCount = search.size
        )
    }

    /**
     * A blank or all-whitespace query cancels any running search and resets the query and items
     * without launching anything.
     */
    fun search(query: String) {
        val trimmed = query.trim()
        if (trimmed.isBlank()) {
            searchJob?.cancel()
            _state.value = (_state.value ?: UnifiedSearchUiState()).copy(
                isLoading = false,
                query = "",
                items = emptyList(),
                statusText = "Enter a query"
            )
            return
        }
        // The old job is cancelled before the new one is assigned, so at most one tracked search
        // can publish.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // The sync runs before isLoading is set, so the loading text appears only after the
            // sync returns.
            ContentLayerBootstrap.syncFromCloudStream(reason = "beforeSearch")
            _state.value = (_state.value ?: UnifiedSearchUiState()).copy(
                isLoading = true,
                query = trimmed,
                statusText = "Searching…"
            )
            Log.i(TAG, "UI search start query='$trimmed'")
            val result = runCatching {
                ContentLayerBootstrap.searchService.search(trimmed, MediaKind.Anime)
            }
            if (result.isFailure) {
                val e = result.exceptionOrNull()
                // Rethrows cancellation, so a search replaced by a newer query ends silently
                // instead of showing "Search failed".
                if (e is CancellationException) throw e
                Log.w(TAG, "UI search failed err=${e?.message}")
                _state.value = (_state.value ?: UnifiedSearchUiState()).copy(
                    isLoading = false,
                    statusText = "Search failed: ${e?.message}"
                )
                return@launch
            }
            val r = result.getOrThrow()
            val diag = r.diagnostics
            val enabled = ContentLayerBootstrap.registry.enabledProviders()
            val sync = ContentLayerBootstrap.lastSyncResult
            val status = buildString {
                // Unlike publishStatus, a missing sync result shows 0 here instead of falling back
                // to live collection sizes.
                append("CloudStream APIs discovered: ${sync?.cloudStreamApiCount ?: 0}\n")
                append("ContentLayer providers registered: ${sync?.registeredCount ?: enabled.size}\n")
                append("Queried ${diag.providersQueried.size} providers in ${diag.elapsedMs}ms. ")
                append("Raw ${diag.rawHitCount} → merged ${diag.mergedCount}")
                // The duplicate note appears only when at least one group was merged.
                if (diag.duplicateGroups > 0) {
                    append(" (${diag.duplicateGroups} duplicate groups)")
                }
                append('.')
            }
            Log.i(
                TAG,
                "UI search done merged=${r.items.size} providers=${diag.providersQueried.map { "${it.providerName}:${it.resultCount}" }}"
            )
            r.items.forEach { item ->
                Log.i(
                    TAG,
                    "Merged item='${item.titles.display}' providers=${item.providers.map { p -> p.providerName }}"
                )
            }
            // Builds a new state instead of copying, so any field not listed here goes back to its
            // default value.
            _state.value = UnifiedSearchUiState(
                isLoading = false,
                query = trimmed,
                items = r.items,
                statusText = status,
                diagnostics = diag,
                providerLabels = enabled.map { p ->
                    "${p.displayName} [${p.capabilities.joinToString(",") { it.name }}]"
                },
                cloudStreamApiCount = sync?.cloudStreamApiCount ?: 0,
                registeredCount = sync?.registeredCount ?: enabled.size,
                searchCapableCount = sync?.searchCapableCount ?: 0
            )
        }
    }
}
