/*
 * Extends the details view model with a suspend job that widens an item to its series family and
 * swaps in reloaded details. Each query fills a group list under a timeout, and
 * SeriesFamily.expand builds expanded content from it. The details service then loads that content
 * on the IO dispatcher. contentKey is compared with queryKey after each suspension, so results for
 * a superseded key are dropped.
 */
package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.details.SeriesFamily
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Tries each query until the series family of [item] can be expanded, then reloads the details for
 * the expanded content. The reloaded details are only published when they have episodes and no
 * fewer than the currently shown details.
 */
internal suspend fun AnimeTvDetailsViewModel.expandSeriesJob(
    queries: List<String>,
    item: UnifiedContent,
    queryKey: String,
) {
    val started = System.currentTimeMillis()
    var expanded: UnifiedContent? = null
    for (query in queries) {
        // Starts empty, so a timed-out fetch still leaves a list for expand to work on.
        val groups = Ref.ObjectRef<List<UnifiedContent>>().apply { element = emptyList() }
        withTimeoutOrNull(AnimeTvDetailsViewModel.EXPANSION_TIMEOUT_MS) {
            fetchSeriesGroups(query, item, groups)
        }
        expanded = SeriesFamily.expand(item, groups.element)
        Log.i(
            "AnimeTV.Details",
            "Series expansion id=${item.id} query='$query' groups=${groups.element.size} found=${expanded != null}",
        )
        // Stops at the first hit, or as soon as contentKey no longer equals queryKey.
        if (expanded != null || queryKey != contentKey) break
    }
    val expandedContent = expanded ?: return
    if (queryKey != contentKey) return

    val refreshed = runCatching {
        withContext(Dispatchers.IO) {
            ContentLayerBootstrap.detailsService.load(expandedContent)
        }
    }.getOrNull() ?: return
    val currentEpisodes = details?.episodes?.size ?: 0
    // Rejects a reload that would shrink the shown list: with 12 episodes shown and 10 refreshed,
    // it returns. With nothing shown, only an empty reload is rejected.
    if (queryKey != contentKey || refreshed.episodes.size < currentEpisodes || refreshed.episodes.isEmpty()) {
        return
    }
    // Caches only reloads where no provider failed, but still shows partial ones.
    if (refreshed.diagnostics.providersFailed.isEmpty()) {
        AnimeTvContentCache.putDetails(expandedContent.id, refreshed)
    }
    details = refreshed
    publish(refreshed)
    Log.i(
        "AnimeTV.Details",
        "Series expanded id=${item.id}->${expandedContent.id} refs=${item.providers.size}->${expandedContent.providers.size} " +
            "seasons=${SeasonGrouping(refreshed.episodes).eachCount()} " +
            "sources=${sourceChoices(refreshed).map { it.providerId }} " +
            "ms=${System.currentTimeMillis() - started}",
    )
}
