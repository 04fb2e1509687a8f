package com.elvarex.cloudstream3.ui.wolf.live

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/**
 * Drives the native Live-TV surface. All list building runs off the main
 * thread; the UI only ever receives one immutable [state] per output.
 */
class LiveTvViewModel : ViewModel() {

    private val _state = MutableLiveData(LiveTvUiState())
    val state: LiveData<LiveTvUiState> = _state

    private var labels: LiveLabels? = null
    private var observing: Job? = null
    private var building: Job? = null

    /** The section currently shown in the grid, or null until a default is chosen. */
    var sectionKey: String? = null
        private set

    var query: String = ""
        private set

    /** (section to return to, item to refocus) pushed by [openGroup]. */
    var parentStack: List<Pair<String, String>> = emptyList()
        private set

    private var searchTitle: String = ""

    /** Id of the item to focus, restored by [popGroup]. */
    var focusedItemId: String? = null

    fun start(labels: LiveLabels, searchTitle: String) {
        this.labels = labels
        this.searchTitle = searchTitle
        // A second observer would double every rebuild.
        if (observing != null) {
            rebuild()
            return
        }
        observing = viewModelScope.launch {
            WolfLiveTv.snapshot.collectLatest { rebuild() }
        }
    }

    fun select(sectionKey: String, keepParents: Boolean = false) {
        if (!keepParents) parentStack = emptyList()
        // The parent stack is already cleared even when reselecting the current section returns
        // early.
        if (this.sectionKey == sectionKey && query.isEmpty()) return
        this.sectionKey = sectionKey
        query = ""
        rebuild()
    }

    /** Drills into a group, remembering where it came from. */
    fun openGroup(fromSection: String, groupSection: String) {
        // The group key is stored as the focus target, so openGroup("all", "g1") and then
        // popGroup() returns to "all" with "g1" focused.
        parentStack = parentStack + (fromSection to groupSection)
        sectionKey = groupSection
        focusedItemId = null
        rebuild()
    }

    /**
     * Steps back one level. Returns the item to focus in the restored level,
     * or null when there is nothing to go back to.
     */
    fun popGroup(): String? {
        val parent = parentStack.lastOrNull() ?: return null
        parentStack = parentStack.dropLast(1)
        sectionKey = parent.first
        focusedItemId = parent.second
        rebuild()
        return parent.second
    }

    fun search(text: String) {
        val needle = text.trim()
        // Comparing the trimmed text means "news " after "news" causes no rebuild.
        if (needle == query) return
        query = needle
        building?.cancel()
        // Each keystroke cancels the previous delay, so only the last text within 220 ms triggers
        // a build.
        building = viewModelScope.launch {
            // Debounce: the keyboard fires per character.
            delay(SEARCH_DEBOUNCE_MS)
            rebuildNow()
        }
    }

    private fun rebuild() {
        // Only the newest build may publish. Any earlier build, including a pending debounced
        // search, is cancelled.
        building?.cancel()
        building = viewModelScope.launch { rebuildNow() }
    }

    /**
     * Does nothing until start() has supplied labels. Any rebuild requested before then is simply
     * dropped.
     */
    private suspend fun rebuildNow() {
        val labels = labels ?: return
        val snapshot = WolfLiveTv.snapshot.value
        val chosen = sectionKey
        var defaulted: String? = null
        val built = withContext(Dispatchers.Default) {
            val catalog = snapshot.catalog() ?: return@withContext null
            val presenter = LivePresenter(catalog, labels)
            val side = presenter.sidebar()
            // The default is written back, so later rebuilds keep the same section even if
            // favorites change.
            val section = chosen ?: defaultSection(catalog).also { defaulted = it }
            // Queries shorter than 2 characters show the section page, and the searching flag
            // below uses the same threshold.
            val page = if (query.length >= 2) presenter.search(query, searchTitle)
            else presenter.page(section)
            Triple(side, presenter.sideKeyOf(section), page)
        }

        // This runs back on the viewModelScope dispatcher after withContext. A cancelled build
        // throws before reaching here, so stale results never overwrite newer state.
        if (defaulted != null && sectionKey == null) sectionKey = defaulted
        _state.value = if (built == null) {
            LiveTvUiState(
                hasIndex = false,
                refreshing = snapshot.refreshing,
                // A failed load should say so instead of spinning forever.
                failed = !snapshot.refreshing && snapshot.lastError != null,
            )
        } else {
            LiveTvUiState(
                hasIndex = true,
                refreshing = snapshot.refreshing,
                failed = false,
                side = built.first,
                activeSideKey = built.second,
                page = built.third,
                searching = query.length >= 2,
            )
        }
    }

    private fun defaultSection(catalog: LiveCatalog): String =
        if (catalog.favorites().isNotEmpty()) LiveSection.Favorites.key else LiveSection.All.key

    companion object {
        private const val SEARCH_DEBOUNCE_MS = 220L
    }
}
