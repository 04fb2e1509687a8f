package com.elvarex.cloudstream3.ui.animetv

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.elvarex.api.Log
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.SearchDiagnostics
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogCategory
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogGenre
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogQuery
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogRegion
import com.elvarex.cloudstream3.contentlayer.home.UnifiedHomeResult
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.normalize.PlayableContent
import com.elvarex.cloudstream3.contentlayer.regional.CatalogCollection
import com.elvarex.cloudstream3.contentlayer.schedule.ScheduleTitle
import com.elvarex.cloudstream3.ui.WatchType
import com.elvarex.cloudstream3.ui.home.HomeViewModel
import com.elvarex.cloudstream3.ui.wolf.WolfArtwork
import com.elvarex.cloudstream3.ui.wolf.WolfCartoons
import com.elvarex.cloudstream3.ui.wolf.WolfCatalogCache
import com.elvarex.cloudstream3.ui.wolf.WolfCatalogLabels
import com.elvarex.cloudstream3.ui.wolf.WolfRegional
import com.elvarex.cloudstream3.ui.wolf.WolfSchedule
import com.elvarex.cloudstream3.ui.wolf.live.LivePresenter
import com.elvarex.cloudstream3.ui.wolf.live.WolfLiveTv
import com.elvarex.cloudstream3.ui.wolf.live.liveLabels
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.elvarex.cloudstream3.wolf.account.WolfSync
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds home-screen state so rows survive rotation. Cached rows are shown
 * before the provider refresh runs.
 */
class AnimeTvHomeViewModel(app: Application) : AndroidViewModel(app) {

    private val _state =
        MutableLiveData(AnimeTvHomeUiState())
    val state: LiveData<AnimeTvHomeUiState> = _state
    private val emitLock = Mutex()

    /** Followed titles (Upcoming rail). */
    @Volatile private var followedTitles: List<ScheduleTitle> = emptyList()

    /** Home-lane worlds (anime / series / movies), loaded from the disk catalog cache. */
    private var worldLanes: List<WorldLane> = emptyList()

    /** Regional and classic-cartoon lanes. */
    private var regionalLanes: List<RegionalLane> = emptyList()

    /** Wakes the rebuild at the next episode's air time. */
    private var expiryJob: Job? = null
    /**
     * Volatile because watchSchedule reads and writes it from buildState, which runs on
     * Dispatchers.IO inside emitRows.
     */
    @Volatile private var scheduledExpiryMs: Long? = null

    /** Last catalog emission, kept so the user rows can be rebuilt. */
    private var lastCatalog: Pair<UnifiedHomeResult, UnifiedHomeResult?>? = null
    internal var lastRows: (suspend () -> Unit)? = null

    /** A rebuild was requested before any provider was loaded — fulfilled later. */
    private var refreshDeferred = false

    init {
        // Regional and cartoon catalog updates reload only the regional lanes.
        listOf(
            WolfRegional.status.map { it.version },
            ContentLayerBootstrap.cartoonIndex.status.map { it.version },
        ).forEach { flow ->
            viewModelScope.launch {
                // distinctUntilChanged ignores repeated versions; drop(1) skips the first value
                // seen on subscribe, so only later catalog changes reload lanes.
                flow.distinctUntilChanged().drop(1).collect { reloadRegionalLanes() }
            }
        }
        viewModelScope.launch {
            // The first emission is skipped; refreshUserState is a no-op anyway until a catalog
            // has been emitted.
            ContentLayerBootstrap.schedule.version.drop(1).collect { refreshUserState() }
        }
        viewModelScope.launch {
            WolfSync.changes.drop(1).collect { refreshUserState() }
        }
        viewModelScope.launch {
            // Only a change in the live catalog (not every snapshot) rebuilds the rows; the first
            // value is skipped.
            WolfLiveTv.snapshot
                .map { it.catalog() }
                .distinctUntilChanged()
                .drop(1)
                .collect { refreshUserState() }
        }
    }

    /** Loads when a previous load was deferred for providers or nothing is shown yet. */
    fun loadIfWaitingForProviders() {
        // Skips only when nothing was deferred and rows are already shown; a null state or empty
        // rows always loads.
        if (!refreshDeferred && _state.value?.rows?.isNotEmpty() == true) return
        load(false)
    }

    /**
     * Loads the home catalog: the cached snapshot first, then a provider
     * refresh unless the cache is still fresh.
     *
     * A failed refresh keeps the previous catalog when one exists; a forced
     * refresh reports the failure.
     */
    fun load(forceRefresh: Boolean = false) {
        // Each call starts its own coroutine; overlapping loads are not cancelled, and emitLock
        // orders their paints.
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            // Stage 1: parallel reads for catalog cards, world lanes,
            // regional lanes and the Wolf schedule.
            val cacheDef = async(Dispatchers.IO) { cacheTaskHomes(ctx) }
            val worldsDef = async(Dispatchers.IO) { loadWorldLanes(ctx) }
            val regionalDef = async(Dispatchers.IO) { loadRegionalLanes(ctx) }
            val scheduleDef = async(Dispatchers.IO) {
                WolfSchedule.restore(ctx)
            }
            // All four reads finish before anything is painted, so Upcoming sees the restored
            // schedule.
            val (cached1, cached2) = cacheDef.await()
            worldLanes = worldsDef.await()
            regionalLanes = regionalDef.await()
            scheduleDef.await()

            // The classic-cartoon and regional collections are read straight
            // from the signed Wolf catalog; refresh them when needed.
            WolfRegional.ensureFresh(ctx, "home", REGIONAL_REFRESH_DELAY_MS)
            WolfCartoons.ensureFresh(ctx, "home", REGIONAL_REFRESH_DELAY_MS)

            val hasCache = cached1?.data?.items?.isNotEmpty() == true
            // 1. Cached snapshot (or empty state) — instant
            if (cached1 != null && hasCache) {
                emitRows(
                    result1 = cached1.data,
                    result2 = cached2?.data,
                    loading = false,
                    refreshing = false,
                )
            } else if (_state.value?.rows?.isEmpty() != false) {
                _state.value = AnimeTvHomeUiState(loading = true, refreshing = false)
            }

            // Runs after the first paint so the disk write does not delay it.
            withContext(Dispatchers.IO) { persistRowsCache() }

            val forceRequested = forceRefresh || AnimeTvContentCache.consumeForceRefresh(ctx)
            // Page 1 must be non-empty and fresh; page 2 only counts when it was cached. A forced
            // request always skips this.
            val fresh = !forceRequested && cached1 != null && cached1.data.items.isNotEmpty() &&
                AnimeTvContentCache.isFresh(cached1.fetchedAtMs, ctx) &&
                (cached2 == null || AnimeTvContentCache.isFresh(cached2.fetchedAtMs, ctx))
            if (fresh && hasCache) {
                Log.i(TAG, "Home served from fresh cache")
                return@launch
            }

            val noProviders = APIHolder.apis.isEmpty() && APIHolder.allProviders.isEmpty()
            // A forced load proceeds even without providers; its empty fetch then falls into the
            // keep-cache path below.
            if (noProviders && !forceRefresh) {
                // UI already shows the disk cache (or skeleton).
                // loadIfWaitingForProviders retries once providers are loaded.
                refreshDeferred = true
                Log.i(TAG, "Home refresh deferred until providers are loaded")
                return@launch
            }

            refreshDeferred = false
            val refreshMsg = ctx.getString(R.string.animetv_refreshing)
            // copy keeps the rows already shown while the refresh runs.
            _state.value = _state.value?.copy(
                loading = false,
                refreshing = true,
                statusText = refreshMsg,
            ) ?: AnimeTvHomeUiState(
                loading = false,
                refreshing = true,
                statusText = refreshMsg,
            )

            // Two independent fetches in parallel.
            val job1 = async { refreshHomePage1() }
            val job2 = async { refreshHomePage2() }
            val fresh1 = job1.await()
            val fresh2 = job2.await()
            // An empty page 1 counts as failure; a failed page 2 alone does not and is passed on
            // as null.
            if (fresh1 == null || fresh1.items.isEmpty()) {
                // Reads the disk again instead of reusing cached1, so whatever is stored now is
                // shown.
                val (stale1, stale2) = withContext(Dispatchers.IO) { loadCachedHomePair(ctx) }
                if (stale1 != null) {
                    emitRows(
                        stale1.data,
                        stale2?.data,
                        loading = false,
                        refreshing = false,
                        statusText = if (forceRefresh) {
                            // Only a forced refresh tells the user it failed; a background one
                            // fails silently.
                            ctx.getString(R.string.animetv_refresh_failed_keep_cache)
                        } else {
                            ""
                        },
                    )
                } else {
                    // With no cache at all an empty catalog is still emitted, so loading clears
                    // and the user rows (Continue Watching, My List) still appear.
                    emitRows(
                        UnifiedHomeResult(emptyList(), SearchDiagnostics(emptyList(), 0, 0, 0, 0L)),
                        null,
                        loading = false,
                        refreshing = false,
                    )
                }
                // The built-in sources have no home page: loadIfWaitingForProviders retries once plugins load.
                refreshDeferred = true
                Log.w(TAG, "Home refresh produced no items; kept previous cache if any")
                return@launch
            }
            // Stored before painting; fresh2 may be null when page 2 failed.
            withContext(Dispatchers.IO) {
                cacheAnimeTvHomes(ctx, fresh1, fresh2)
            }
            emitRows(fresh1, fresh2, loading = false, refreshing = false)
            Log.i(TAG, "Home catalog refreshed")
        }
    }

    /** Resume card → player. */
    fun playContinueWatching(activity: Activity, card: AnimeTvCard) {
        viewModelScope.launch { AnimeTvPlaybackHelper.playContinueWatching(activity, card) }
    }

    /**
     * Long-press → "Remove from Continue Watching". Nothing to do when the
     * card has no resume parent ids.
     */
    fun removeFromContinueWatching(card: AnimeTvCard) {
        // Without resume parent ids there is nothing to remove.
        if (card.resumeParentIds.isEmpty()) return
        viewModelScope.launch { removeResumeCard(card, this@AnimeTvHomeViewModel) }
    }

    /** Writes the artwork and kind memories the painted rows filled. */
    private fun persistRowsCache() {
        val ctx = getApplication<Application>()
        WolfArtwork.save(ctx)
        WolfCatalogCache.saveKindMemory(ctx)
    }

    /** Bookmarks that carry a watch state. */
    private fun savedBookmarks(): List<DataStoreHelper.BookmarkedData> =
        DataStoreHelper.allBookmarkedData.filter { bookmark ->
            val id = bookmark.id
            // Bookmarks with a null id are excluded along with WatchType.NONE.
            id != null && DataStoreHelper.getResultWatchState(id) != WatchType.NONE
        }

    /** Rebuild rows from the last catalog — called after a cloud sync merge. */
    internal fun refreshUserState() {
        // No catalog emitted yet means there is nothing to rebuild; the first emitRows builds the
        // user rows.
        val (result1, result2) = lastCatalog ?: return
        viewModelScope.launch {
            // Carries the current flags over so a user-state rebuild during a refresh does not
            // clear the refreshing indicator.
            val state = _state.value
            emitRows(
                result1,
                result2,
                loading = state?.loading ?: false,
                refreshing = state?.refreshing ?: false,
                statusText = state?.statusText ?: "",
            )
            Log.i(TAG, "Continue Watching / My List refreshed after cloud sync")
        }
    }

    /** Emits are serialized so concurrent paints don't interleave. */
    private suspend fun emitRows(
        result1: UnifiedHomeResult,
        result2: UnifiedHomeResult?,
        loading: Boolean,
        refreshing: Boolean,
        statusText: String = "",
    ) {
        // kotlinx Mutex is not reentrant, so lastRows (which calls emitRows again) must only be
        // invoked outside this lock, as reloadRegionalLanes does; calling it from inside would
        // suspend forever.
        emitLock.withLock {
            lastCatalog = result1 to result2
            // The replay prefers the current loading/refreshing/status over the captured ones, so
            // a lane reload mid-refresh keeps the spinner and message.
            lastRows = {
                val state = _state.value
                emitRows(
                    result1,
                    result2,
                    loading = state?.loading ?: loading,
                    refreshing = state?.refreshing ?: refreshing,
                    statusText = state?.statusText ?: statusText,
                )
            }
            // Synchronous disk reads off the main thread, consistent state.
            val composed = withContext(Dispatchers.IO) {
                val resume = HomeViewModel.getResumeWatching().orEmpty()
                val bookmarks = savedBookmarks()
                val bookmarkIds = bookmarks.mapNotNull { it.id }.toSet()
                val bookmarkUrls = WolfTitleRefs.withKnownUrls(bookmarks.map { it.url })
                buildState(
                    resume, bookmarks, bookmarkIds, bookmarkUrls,
                    result1, result2, loading, refreshing, statusText,
                )
            }
            // LiveData.setValue must run on the main thread; withContext has already returned to
            // viewModelScope's main dispatcher by this assignment.
            _state.value = composed
        }
    }

    private fun buildState(
        resume: List<DataStoreHelper.ResumeWatchingResult>,
        bookmarks: List<DataStoreHelper.BookmarkedData>,
        bookmarkIds: Set<Int>,
        bookmarkUrls: Set<String>,
        result1: UnifiedHomeResult,
        result2: UnifiedHomeResult?,
        loading: Boolean,
        refreshing: Boolean,
        statusText: String,
    ): AnimeTvHomeUiState {
        val ctx = getApplication<Application>()
        val continueWatching = buildContinueWatching(resume, bookmarkIds, bookmarkUrls)
        val bookmarkCards = AnimeTvMyListViewModel.bookmarkCards(bookmarks, AnimeTvKindLabels.strings(ctx))
        val myList = bookmarkCards.take(MY_LIST_PREVIEW)
        // Upcoming covers Continue Watching and every saved title.
        val upcoming = buildUpcoming(continueWatching + bookmarkCards)
        // distinctBy keeps the first occurrence, so page 1 wins over page 2. Example: 25 + 25
        // items with 5 shared → 45 distinct → 30 shown.
        val latest = buildLatestEpisodesRow(
            resume = resume,
            catalog = (result1.items + result2?.items.orEmpty())
                .distinctBy { it.id }
                .take(LATEST_LIMIT),
            bookmarkIds = bookmarkIds,
            bookmarkUrls = bookmarkUrls,
        )
        val worldRows = worldLanes.map { lane ->
            AnimeTvRow(
                id = lane.rowId,
                title = lane.title,
                cards = lane.items.map { toCard(it, bookmarkIds, bookmarkUrls) },
            )
        }
        val regionalRows = regionalLanes.map { lane ->
            val items = lane.items.map { toCard(it, bookmarkIds, bookmarkUrls) }
            val browse = AnimeTvCard(
                id = "wolf:browse:${lane.rowId}",
                title = ctx.getString(R.string.wolf_catalog_see_all),
                posterUrl = null,
                browseQuery = lane.query,
                browseCount = lane.total,
            )
            AnimeTvRow(id = lane.rowId, title = lane.title, cards = items + browse)
        }
        val live = buildLiveRow(ctx)
        // Hero falls back in row order: Continue Watching, Latest, the first non-empty world lane,
        // then My List; null gives the brand title.
        val hero = continueWatching.firstOrNull()
            ?: latest.firstOrNull()
            ?: worldRows.firstNotNullOfOrNull { row -> row.cards.firstOrNull() }
                    ?: myList.firstOrNull()
        return AnimeTvHomeUiState(
            loading = loading,
            refreshing = refreshing,
            hero = AnimeTvHero(
                title = hero?.title ?: ctx.getString(R.string.wolf_brand),
                subtitle = hero?.subtitle
                    ?: ctx.getString(R.string.animetv_hero_empty_subtitle),
                posterUrl = hero?.posterUrl,
                card = hero,
            ),
            rows = listOfNotNull(
                AnimeTvRow(ROW_CONTINUE, ctx.getString(R.string.animetv_row_continue), continueWatching)
                    .takeIf { it.cards.isNotEmpty() },
                AnimeTvRow(ROW_UPCOMING, ctx.getString(R.string.wolf_upcoming_row), upcoming)
                    .takeIf { it.cards.isNotEmpty() },
                AnimeTvRow(ROW_LATEST, ctx.getString(R.string.wolf_home_latest_anime), latest)
                    .takeIf { it.cards.isNotEmpty() },
                // A short pick of live channels; absent when there is none.
                live,
            ) + worldRows.filter { it.cards.isNotEmpty() } + regionalRows + listOfNotNull(
                AnimeTvRow(ROW_MY_LIST, ctx.getString(R.string.wolf_nav_mylist), myList)
                    .takeIf { it.cards.isNotEmpty() },
            ),
            statusText = statusText,
        )
    }

    /**
     * A short pick of live channels for Home; null when there is no live
     * catalog or the pick is empty.
     */
    private fun buildLiveRow(ctx: Application): AnimeTvRow? {
        val catalog = WolfLiveTv.snapshot.value.catalog() ?: return null
        val labels = liveLabels(ctx)
        val picks = catalog.homePick(labels.arabic, LIVE_LANE_LIMIT)
        if (picks.isEmpty()) return null
        val presenter = LivePresenter(catalog, labels)
        val title = ctx.getString(
            if (catalog.favorites().isNotEmpty()) R.string.wolf_live_home_favorites
            else R.string.wolf_live_home_pick,
        )
        val cards = picks.map { ch ->
            val presented = presenter.channelItem(ch)
            AnimeTvCard(
                id = "live:${ch.id}",
                title = ch.name,
                posterUrl = ch.logo,
                subtitle = presented.meta.ifBlank { null },
                isFavorite = catalog.state.isFavorite(ch.id),
                liveChannelId = ch.id,
            )
        }
        return AnimeTvRow(ROW_LIVE, title, cards)
    }

    private fun buildUpcoming(followed: List<AnimeTvCard>): List<AnimeTvCard> {
        val ctx = getApplication<Application>()
        // Followed shows: one schedule title per distinct unified entry.
        val seen = HashSet<String>()
        val titles = followed.mapNotNull { card ->
            val unified = card.unified ?: return@mapNotNull null
            if (!seen.add(unified.id)) return@mapNotNull null
            card to WolfSchedule.titleOf(unified)
        }
        // Kept for the expiry wake-up, which refreshes these titles later.
        followedTitles = titles.map { it.second }
        // Runs on every rebuild, from the IO thread; it re-arms the wake-up only when the next
        // expiry differs.
        watchSchedule(followedTitles)
        val zone = ZoneId.systemDefault()
        return titles
            .mapNotNull { (card, title) ->
                val next = WolfSchedule.upcoming(title) ?: return@mapNotNull null
                val identity = ContentLayerBootstrap.schedule
                    .identity(title)?.key ?: return@mapNotNull null
                Triple(card, next, identity)
            }
            // One row per followed show — its titles alias to one identity.
            .distinctBy { (_, _, identity) -> identity }
            .sortedWith(UpcomingEpisodeOrder(zone))
            .mapNotNull { (card, next, _) ->
                val subtitle = WolfSchedule.cardLine(ctx, next) ?: return@mapNotNull null
                AnimeTvCard(
                    id = "upcoming:${card.id}",
                    title = card.title,
                    posterUrl = card.posterUrl,
                    subtitle = subtitle,
                    year = card.year,
                    unified = card.unified,
                    isFavorite = card.isFavorite,
                )
            }
    }

    /**
     * Arms one wake-up at the next episode's air time instead of polling.
     * Re-armed whenever the schedule's expiry changes.
     */
    private fun watchSchedule(titles: List<ScheduleTitle>) {
        val ctx = getApplication<Application>()
        // Keep the followed titles' schedules fresh.
        WolfSchedule.ensureFresh(ctx, titles, "home", SCHEDULE_REFRESH_DELAY_MS)
        val nextExpiry = ContentLayerBootstrap.schedule.nextExpiryMs(titles)
        // Equal expiry (including both null) keeps the running timer instead of restarting it on
        // every rebuild.
        if (nextExpiry == scheduledExpiryMs) return
        scheduledExpiryMs = nextExpiry
        viewModelScope.launch {
            // Cancelling and replacing expiryJob happens inside a viewModelScope coroutine, so the
            // job field is only touched on the main thread.
            expiryJob?.cancel()
            expiryJob = nextExpiry?.let { expiry ->
                val delayMs = (expiry - System.currentTimeMillis()).coerceAtLeast(0L) + EXPIRY_GRACE_MS
                Log.i(TAG, "Upcoming rebuild in ${delayMs / 1000}s")
                launch {
                    delay(delayMs)
                    // Re-pull only Upcoming's schedule; rebuild the rest of
                    // Home from its already-loaded inputs.
                    WolfSchedule.ensureFresh(ctx, followedTitles, "home", SCHEDULE_REFRESH_DELAY_MS, force = true)
                    // The rebuild reaches buildUpcoming → watchSchedule again, which arms the next
                    // wake-up.
                    refreshUserState()
                }
            }
        }
    }

    private fun buildContinueWatching(
        resume: List<DataStoreHelper.ResumeWatchingResult>,
        bookmarkIds: Set<Int>,
        bookmarkUrls: Set<String>,
    ): List<AnimeTvCard> = AnimeTvContinueWatching.build(
        getApplication(), resume, bookmarkIds, bookmarkUrls,
    )

    /**
     * The latest catalog entries, labelled with the resume position when a
     * Continue Watching entry matches one of their provider URLs. Without a
     * catalog, up to 15 resumed episodes are shown instead.
     */
    private fun buildLatestEpisodesRow(
        resume: List<DataStoreHelper.ResumeWatchingResult>,
        catalog: List<UnifiedContent>,
        bookmarkIds: Set<Int>,
        bookmarkUrls: Set<String>,
    ): List<AnimeTvCard> {
        if (catalog.isEmpty()) {
            // Without a catalog only resumed episodes (episode non-null) are shown, at most 15.
            return resume.filter { it.episode != null }.take(15).map { item ->
                toCard(
                    item,
                    bookmarkIds,
                    bookmarkUrls,
                    resumeLabel(AnimeTvKindLabels.kindOf(item.url, item.type), item),
                )
            }
        }
        // Blank urls are excluded so they never match; for duplicate urls associateBy keeps the
        // last entry.
        val byUrl = resume.filter { it.episode != null && it.url.isNotBlank() }
            .associateBy { it.url }
        return catalog.map { entry ->
            val item = entry.providers.firstNotNullOfOrNull { byUrl[it.url] }
            toCard(
                entry,
                bookmarkIds,
                bookmarkUrls,
                item?.let { resumeLabel(entry.mediaKind, it) },
            )
        }
    }

    private fun resumeLabel(
        kind: MediaKind,
        item: DataStoreHelper.ResumeWatchingResult,
    ): String? = AnimeTvKindLabels.resumeLabel(
        kind = kind,
        film = AnimeTvKindLabels.isFilm(kind, item.type),
        season = item.season,
        episode = item.episode,
        showKind = true,
        s = AnimeTvKindLabels.strings(getApplication()),
    )

    private fun toCard(
        item: DataStoreHelper.ResumeWatchingResult,
        bookmarkIds: Set<Int>,
        bookmarkUrls: Set<String>,
        subtitle: String? = null,
    ): AnimeTvCard = AnimeTvContinueWatching.resumeCard(
        getApplication(), item, bookmarkIds, bookmarkUrls, subtitle,
    )

    private fun toCard(
        entry: UnifiedContent,
        bookmarkIds: Set<Int>,
        bookmarkUrls: Set<String>,
        subtitle: String? = null,
    ): AnimeTvCard = AnimeTvCard(
        id = entry.id,
        title = entry.titles.display,
        posterUrl = WolfArtwork.posterFor(entry),
        subtitle = subtitle ?: AnimeTvKindLabels.cardSubtitle(
            kind = entry.mediaKind,
            year = entry.year,
            s = AnimeTvKindLabels.strings(getApplication()),
            form = entry.form,
            typeLabel = entry.mediaTypeLabel,
        ),
        year = entry.year,
        unified = entry,
        isFavorite = animeTvIsFavorite(entry, bookmarkIds, bookmarkUrls),
        // A failed completion check counts as not completed.
        isCompleted = runCatching { AnimeTvResumeSelector.isCompletedMovie(entry) }
            .getOrDefault(false),
    )

    /**
     * One lane per home world, read from the disk catalog cache. A world
     * without a usable cached shelf simply has no lane.
     */
    internal fun loadWorldLanes(ctx: Application): List<WorldLane> =
        HOME_WORLDS.mapNotNull { (world, rowId) ->
            WolfArtwork.restore(ctx)
            val landing = WolfCatalogCache.load(ctx, world) ?: return@mapNotNull null
            // The shelf Home features is selected by AnimeTvHomeLanes; without
            // such a shelf the lane stays absent.
            val lane = AnimeTvHomeLanes.pick(world, landing.lanes.map { it.category })
                ?.let { landing.lanes[it] }
                ?: return@mapNotNull null
            // An unknown category key drops the world's lane.
            val category = CatalogCategory.fromKey(lane.category) ?: return@mapNotNull null
            val items = PlayableContent.visible(lane.items.map { with(WolfCatalogCache) { it.toUnified() } })
                .take(WORLD_LANE_LIMIT)
            // visible may filter out everything, in which case the lane is dropped.
            if (items.isEmpty()) return@mapNotNull null
            val subject = WolfCatalogLabels.title(
                ctx, category, CatalogGenre.fromKey(lane.genre), lane.title, world,
                CatalogRegion.fromKey(lane.region),
            )
            WorldLane(
                rowId = rowId,
                title = ctx.getString(R.string.wolf_home_world_lane, ctx.getString(worldName(world)), subject),
                items = items,
            )
        }

    /** Reloads only the regional lanes and rebuilds the rows when they changed. */
    internal suspend fun reloadRegionalLanes() {
        val result = withContext(Dispatchers.IO) { loadRegionalLanes(getApplication()) }
        // Data-class equality compares lane contents, so an unchanged result skips the repaint.
        if (result == regionalLanes) return
        regionalLanes = result
        // Null until the first emitRows; a lane change before that is picked up by the first
        // paint.
        lastRows?.invoke()
    }

    /**
     * The regional collection lanes and the classic-cartoon lane, each
     * capped to a preview. A lane is dropped when its collection is empty.
     */
    internal fun loadRegionalLanes(ctx: Application): List<RegionalLane> {
        WolfRegional.restore(ctx)
        WolfCartoons.restore(ctx)
        val catalog = ContentLayerBootstrap.regionalCatalog
        val collectionLanes = listOf(
            "gulf_series" to CatalogCollection.GULF_SERIES,
            "gulf_theatre" to CatalogCollection.GULF_THEATRE,
        ).mapNotNull { (rowId, collection) ->
            val titles = catalog.inCollection(collection)
            if (titles.isEmpty()) return@mapNotNull null
            RegionalLane(
                rowId = rowId,
                title = WolfCatalogLabels.collection(ctx, collection, null, null),
                items = titles.take(WORLD_LANE_LIMIT).map { it.content },
                query = CatalogQuery.of(collection),
                total = titles.size,
            )
        }
        val cartoonLane = ContentLayerBootstrap.cartoonCatalog.classics().let { titles ->
            if (titles.isEmpty()) null else RegionalLane(
                rowId = ROW_CLASSIC_CARTOONS,
                title = WolfCatalogLabels.collection(ctx, CatalogCollection.CLASSIC_CARTOONS, null, null),
                items = titles.take(WORLD_LANE_LIMIT).map { it.content },
                query = CatalogQuery.of(CatalogCollection.CLASSIC_CARTOONS),
                total = titles.size,
            )
        }
        return collectionLanes + listOfNotNull(cartoonLane)
    }

    /**
     * A regional lane: the head of a collection plus the [query] and the
     * collection's full size ([total]) used by its See-all card.
     */
    data class RegionalLane(
        val rowId: String,
        val title: String,
        val items: List<UnifiedContent>,
        val query: CatalogQuery,
        val total: Int,
    )

    /**
     * No else branch: every MediaKind must be mapped here for this to compile.
     */
    private fun worldName(world: MediaKind): Int = when (world) {
        MediaKind.Anime -> R.string.wolf_nav_anime
        MediaKind.TvSeries -> R.string.wolf_nav_series
        MediaKind.Movie -> R.string.wolf_nav_movies
    }

    /** A world lane read from the disk catalog cache. */
    data class WorldLane(
        val rowId: String,
        val title: String,
        val items: List<UnifiedContent>,
    )

    companion object {
        private const val TAG = "AnimeTV.Home"
        /**
         * Wakes slightly after the expiry so the schedule has already moved past it.
         */
        private const val EXPIRY_GRACE_MS = 1_000L
        private const val LATEST_LIMIT = 30
        /** A few channels on Home — the row is a glance, not a lineup. */
        private const val LIVE_LANE_LIMIT = 12
        /** Posters per world lane on Home. */
        private const val WORLD_LANE_LIMIT = 20
        private const val MY_LIST_PREVIEW = 20
        const val ROW_CONTINUE = "continue"
        const val ROW_UPCOMING = "upcoming"
        const val ROW_LATEST = "latest"
        const val ROW_LIVE = "live_tv"
        const val ROW_MY_LIST = "mylist"
        /** Signed-catalog lanes — the catalog owns the collection. */
        const val ROW_GULF_SERIES = "gulf_series"
        const val ROW_GULF_THEATRE = "gulf_theatre"
        const val ROW_CLASSIC_CARTOONS = "classic_cartoons"
        /** Home worlds and their row ids: anime, series, movies. */
        private val HOME_WORLDS = listOf(
            MediaKind.Anime to "world_anime",
            MediaKind.TvSeries to "world_series",
            MediaKind.Movie to "world_movies",
        )
        /** Every row id Home can emit. */
        val ROW_IDS = setOf(
            ROW_CONTINUE, ROW_UPCOMING, ROW_LATEST, ROW_LIVE, ROW_MY_LIST,
            ROW_GULF_SERIES, ROW_GULF_THEATRE, ROW_CLASSIC_CARTOONS,
        ) + HOME_WORLDS.map { (_, rowId) -> rowId }
        private const val SCHEDULE_REFRESH_DELAY_MS = 6_000L
        private const val REGIONAL_REFRESH_DELAY_MS = 10_000L
    }
}
