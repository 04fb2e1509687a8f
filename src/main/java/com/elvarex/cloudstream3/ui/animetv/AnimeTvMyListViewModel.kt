package com.elvarex.cloudstream3.ui.animetv

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.model.ContentForm
import com.elvarex.cloudstream3.ui.WatchType
import com.elvarex.cloudstream3.ui.wolf.WolfDiscoveryFilter
import com.elvarex.cloudstream3.ui.wolf.WolfRegional
import com.elvarex.cloudstream3.utils.DataStoreHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Backs the "My List" tab. Reads the bookmarks off DataStore and maps them
 * into [AnimeTvCard]s, off the main thread.
 */
class AnimeTvMyListViewModel : ViewModel() {

    private val _state = MutableLiveData(AnimeTvMyListUiState())
    val state: LiveData<AnimeTvMyListUiState> = _state

    /**
     * Loads the bookmarked cards. A failing bookmark read is logged and
     * treated as an empty list.
     */
    fun load(strings: AnimeTvKindLabels.Strings) {
        viewModelScope.launch {
            // Preserve the last-known rows so a background refresh after a
            // remove doesn't flash the section into a spinner — only show the
            // loading spinner on the very first (empty) load.
            if (_state.value?.cards.isNullOrEmpty()) {
                _state.value = AnimeTvMyListUiState(loading = true)
            }
            val mapped = withContext(Dispatchers.IO) {
                // A failed read ends in an empty list with loading false. No error state is set.
                val bookmarks = runCatching { DataStoreHelper.allBookmarkedData }
                    .onFailure { Log.w(TAG, "Failed reading bookmarks: ${it.message}") }
                    .getOrDefault(emptyList())
                bookmarkCards(bookmarks, strings)
            }
            _state.value = AnimeTvMyListUiState(loading = false, cards = mapped)
        }
    }

    /**
     * Drop a card from My List: clears the watch state and the bookmark of
     * every id the card carries (plus its parent id), then reloads.
     */
    fun remove(card: AnimeTvCard, strings: AnimeTvKindLabels.Strings) {
        // A card without unified data cannot be removed, and nothing is pruned from the list.
        val u = card.unified ?: return
        // The parent id is added even when it is not among bookmarkIds. distinct means each id is
        // cleared only once.
        val ids = (card.bookmarkIds + animeTvParentId(u)).distinct()
        // Optimistic prune by card id.
        _state.value = _state.value?.let { s ->
            s.copy(cards = s.cards.filterNot { it.id == card.id })
        }
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                ids.forEach { parentId ->
                    DataStoreHelper.setResultWatchState(parentId, WatchType.NONE.internalId)
                    DataStoreHelper.deleteBookmarkedData(parentId)
                }
            }
            // This runs only after every clear has finished, so the reload cannot read stale
            // bookmarks. The list is usually non-empty here, so no spinner is shown.
            load(strings)
        }
    }

    companion object {
        private const val TAG = "AnimeTV.MyList"

        /**
         * Cards are merged before the visibility filter runs, so the filter sees one card per id.
         */
        fun bookmarkCards(
            bookmarks: List<DataStoreHelper.BookmarkedData>,
            strings: AnimeTvKindLabels.Strings,
        ): List<AnimeTvCard> =
            bookmarks.mapNotNull { bookmarkToCardOrNull(it, strings) }
                .let(::mergeSameTitle)
                .let(WolfDiscoveryFilter::visible)

        /**
         * Merge rows that share the same card id so they render as one tile.
         * The survivor is the first row of the group but carries the UNION of
         * every bookmark id so remove still finds all copies.
         */
        fun mergeSameTitle(cards: List<AnimeTvCard>): List<AnimeTvCard> {
            // LinkedHashMap keeps the order in which ids first appear, so each merged list starts
            // with the survivor's own ids.
            val union = LinkedHashMap<String, MutableList<Int>>()
            for (c in cards) {
                union.getOrPut(c.id) { ArrayList() }
                    .addAll(c.bookmarkIds)
            }
            // distinctBy keeps the first card for each id, which is the one merged above.
            return cards.distinctBy { it.id }
                .map { survivor ->
                    val merged = union[survivor.id]
                        .orEmpty()
                        .distinct()
                    // Unchanged cards keep their original instance. For cards with the same id and
                    // bookmarkIds [1] then [2, 1], the first one survives with [1, 2].
                    if (merged == survivor.bookmarkIds) survivor
                    else survivor.copy(bookmarkIds = merged)
                }
        }

        /**
         * Builds the card for one bookmark, or null when it has no id, no
         * name or no watch state. Any throw is logged and the entry skipped
         * so a single bad entry can't blank My List.
         */
        fun bookmarkToCardOrNull(
            bm: DataStoreHelper.BookmarkedData,
            strings: AnimeTvKindLabels.Strings,
        ): AnimeTvCard? {
            return runCatching {
                // runCatching is inline, so these returns leave bookmarkToCardOrNull directly with
                // null and never reach the onFailure log. Only a real throw is logged.
                val parentId = bm.id ?: return null
                val name = bm.name.trim()
                if (name.isEmpty()) return null

                // A bookmarked parent row whose watch-state flag is
                // absent/NONE is not shown.
                val watchState = runCatching { DataStoreHelper.getResultWatchState(parentId) }
                    .getOrDefault(WatchType.NONE)
                // A watch-state read that throws also counts as NONE, so that entry is hidden.
                if (watchState == WatchType.NONE) return null

                val rawCard = bookmarkToUnified(bm)
                    .let { unified ->
                        // Rows whose URL is a play link get the PLAY form.
                        if (WolfRegional.isPlay(bm.url)) unified.copy(form = ContentForm.PLAY)
                        else unified
                    }
                    .let { unified ->
                AnimeTvCard(
                    id = unified.id,
                    title = name,
                    posterUrl = bm.posterUrl?.takeIf { it.isNotBlank() },
                    subtitle = AnimeTvKindLabels.cardSubtitle(unified.mediaKind, bm.year ?: unified.year, strings, unified.form),
                    year = bm.year ?: unified.year,
                    unified = unified,
                    isFavorite = true,
                    bookmarkIds = listOf(parentId),
                    // Set for movies that were watched to completion.
                    isCompleted = unified.mediaKind == MediaKind.Movie &&
                        runCatching {
                            // A failing progress lookup counts as not completed.
                            AnimeTvResumeSelector.isCompleted(AnimeTvResumeSelector.progressOf(parentId)) ||
                                AnimeTvResumeSelector.isCompletedMovie(unified)
                        }.getOrDefault(false),
                )
                    }
                rawCard
            }.onFailure {
                Log.w(TAG, "Skipping bad bookmark entry: ${it.message}")
            }.getOrNull()
        }
    }
}
