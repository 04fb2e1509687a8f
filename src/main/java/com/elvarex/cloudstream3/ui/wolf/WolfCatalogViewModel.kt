/*
 * Builds and keeps up to date the Wolf catalog landing for one media world, exposed as a LiveData
 * state. start and retry run load, which prepares the repo bootstrap and the regional data, paints
 * cached lanes from disk when nothing is on screen, waits for a HOME provider of the world, then
 * fetches the landing. The fetch repeats while providers are still pending, merging each result,
 * saving it to the cache and backfilling artwork. rebuildLanes holds the lane builder of the last
 * painted source, disk or network. refreshTiles reruns it when the bootstrap, regional, sync or
 * cartoon signals change, so favorites, the resume lane and the regional shelves follow without a
 * new fetch. Lanes are assembled by toLanes, withDiscovery places the regional and curated shelves
 * after the first content lanes, and withContinueWatching puts the resume lane in front.
 */
package com.elvarex.cloudstream3.ui.wolf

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
import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogCategory
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogGenre
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogLanding
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogQuery
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogRegion
import com.elvarex.cloudstream3.contentlayer.catalog.DiscoveryGroup
import com.elvarex.cloudstream3.contentlayer.catalog.DiscoveryKind
import com.elvarex.cloudstream3.contentlayer.catalog.DiscoveryTile
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.normalize.PlayableContent
import com.elvarex.cloudstream3.contentlayer.regional.ArabCountry
import com.elvarex.cloudstream3.contentlayer.regional.CatalogCollection
import com.elvarex.cloudstream3.contentlayer.regional.CatalogEra
import com.elvarex.cloudstream3.plugins.PluginManager
import com.elvarex.cloudstream3.ui.WatchType
import com.elvarex.cloudstream3.ui.animetv.AnimeTvCard
import com.elvarex.cloudstream3.ui.animetv.AnimeTvContinueWatching
import com.elvarex.cloudstream3.ui.animetv.AnimeTvRepoBootstrap
import com.elvarex.cloudstream3.ui.animetv.AnimeTvResumeSelector
import com.elvarex.cloudstream3.ui.animetv.WolfTitleRefs
import com.elvarex.cloudstream3.ui.animetv.animeTvIsFavorite
import com.elvarex.cloudstream3.ui.home.HomeViewModel
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.elvarex.cloudstream3.wolf.account.WolfSync

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Wolf catalog landing: lanes are painted from the disk cache first, then refreshed from
 * the catalog providers of the current world.
 */
class WolfCatalogViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Written only on the main thread by this class; every update copies the latest value so flags
     * like refreshing survive lane swaps.
     */
    internal val _state = MutableLiveData(WolfCatalogLandingState())
    val state: LiveData<WolfCatalogLandingState> = _state

    /**
     * The running landing load; start treats a non-null value as "already started", and the shown
     * code never sets it back to null.
     */
    internal var job: Job? = null
    /**
     * The running artwork pass; reset to null by that pass itself only while it is still the
     * current one.
     */
    private var artworkJob: Job? = null
    /** The latest backfill request made while another backfill was still running. */
    internal var pendingArtwork: List<UnifiedContent>? = null
    /**
     * Lane builder of the source painted last; refreshTiles compares it by identity to notice that
     * a newer source replaced it, and it is null until a source painted for the current world.
     */
    private var rebuildLanes: (suspend () -> List<WolfLaneUi>)? = null
    /**
     * The world whose lanes are built; laneUi, regionalLanes and the queries all read it at call
     * time, so it must be set before load runs.
     */
    internal var world: MediaKind = MediaKind.Anime

    init {
        // The bootstrap resolves providers asynchronously, often after the landing has painted.
        viewModelScope.launch {
            // The first emission is the current status, so a non-running bootstrap also triggers a
            // refresh at once; refreshTiles ignores it while no lanes exist.
            AnimeTvRepoBootstrap.status.collect {
                if (it != AnimeTvRepoBootstrap.Status.RUNNING) refreshTiles()
            }
        }
        // drop(1) discards the replayed initial value.
        viewModelScope.launch {
            // Only a change of the regional data version counts, so status updates with the same
            // version do not rebuild the lanes.
            WolfRegional.status.map { it.version }.distinctUntilChanged().drop(1).collect { refreshTiles() }
        }
        // The account's progress moved in from elsewhere.
        viewModelScope.launch { WolfSync.changes.drop(1).collect { refreshTiles() } }
        // Cartoon discovery can arrive after the landing painted.
        viewModelScope.launch {
            // Refreshes only once lanes are on screen; earlier changes are picked up by the normal
            // load path.
            ContentLayerBootstrap.cartoonIndex.status
                .distinctUntilChanged()
                .drop(1)
                .collect { if (_state.value?.lanes?.isNotEmpty() == true) refreshTiles() }
        }
    }

    /**
     * Repeated calls for the world already started are ignored. Switching, say from Anime to
     * Movie, drops the old builder and clears the state before loading, so lanes of the old world
     * never get rebuilt or merged into the new one.
     */
    fun start(world: MediaKind) {
        if (job != null && this.world == world) return
        if (this.world != world) {
            rebuildLanes = null
            _state.value = WolfCatalogLandingState()
        }
        this.world = world
        load(forceRefresh = false)
    }

    /**
     * Forces network even when a fresh disk copy exists, and cancels any load in progress.
     */
    fun retry() = load(forceRefresh = true)

    /**
     * Rebuilds only the lanes of what is already painted; with no builder, no state or no lanes
     * there is nothing to refresh.
     */
    fun refreshTiles() {
        val rebuild = rebuildLanes ?: return
        val current = _state.value ?: return
        if (current.lanes.isEmpty()) return
        viewModelScope.launch {
            // Runs on the main dispatcher of viewModelScope, so the builder, favorites and the
            // catalog lookups all run there too.
            val lanes = withContinueWatching(rebuild())
            // A newer source painted during the rebuild wins. Otherwise the copy is based on
            // the latest state, and only its lanes are replaced.
            if (rebuildLanes !== rebuild) return@launch
            val latest = _state.value ?: return@launch
            // Copying the newest value keeps loading, refreshing and error flags set while the
            // rebuild ran.
            _state.value = latest.copy(lanes = lanes)
        }
    }

    /**
     * The leading "Continue Watching" lane, when there is anything to resume.
     *
     * Empty input passes through untouched.
     */
    internal suspend fun withContinueWatching(lanes: List<WolfLaneUi>): List<WolfLaneUi> {
        // An empty landing stays empty, so a resume lane never appears alone.
        if (lanes.isEmpty()) return lanes
        val app = getApplication<Application>()
        // Any failure while reading resume data, favorites or building the tiles leaves the
        // landing without the resume lane instead of failing it.
        val tiles = runCatching {
            val resume = HomeViewModel.getResumeWatching() ?: emptyList()
            val (favoriteIds, favoriteUrls) = favorites()
            AnimeTvContinueWatching.build(app, resume, favoriteIds, favoriteUrls, world)
        }.onFailure { Log.w(TAG, "Continue Watching unavailable: ${it.message}") }
            .getOrDefault(emptyList())
        // Nothing to resume leaves the lanes as they are.
        if (tiles.isEmpty()) return lanes
        val badge = app.getString(R.string.animetv_row_continue)
        // The resume lane goes first, is not browsable, and counts exactly its own tiles.
        return listOf(
            WolfLaneUi(
                key = CONTINUE_KEY,
                title = badge,
                query = CatalogQuery(world = world),
                rawTitle = "",
                items = tiles,
                totalCount = tiles.size,
                isBrowsable = false,
            )
        ) + lanes
    }

    /**
     * Each call cancels the previous load, so only one load writes the state at a time.
     */
    internal fun load(forceRefresh: Boolean) {
        job?.cancel()
        job = viewModelScope.launch {
            // Passed to fetchLanding; true when forced or when a stale disk copy was painted.
            var network = forceRefresh
            val app = getApplication<Application>()
            // Repo setup runs on IO and finishes before any cache or provider work starts.
            withContext(Dispatchers.IO) { AnimeTvRepoBootstrap.ensureSetupOnIo(app) }
            if (world != MediaKind.Anime) {
                // Other worlds refresh the regional catalog; the key names the caller and the
                // world.
                WolfRegional.ensureFresh(app, "catalog:$world", REGIONAL_REFRESH_DELAY_MS)
            } else {
                // The anime landing also carries the cartoons and Anime Slayer lanes.
                WolfCartoons.ensureFresh(app, "catalog:$world", REGIONAL_REFRESH_DELAY_MS)
                // Both anime-side sources are asked to refresh with the same key and delay.
                WolfAnimeSlayer.ensureFresh(app, "catalog:$world", REGIONAL_REFRESH_DELAY_MS)
            }

            // Paint from disk first when nothing is on screen yet.
            val existing = _state.value
            // Lanes already shown (a retry or a world reload) stay on screen and only the
            // refreshing flag is raised.
            if (existing != null && existing.lanes.isNotEmpty()) {
                _state.value = _state.value?.copy(refreshing = true, error = false)
            } else {
                // The cache read runs on IO and gives null when there is no copy for this world.
                val disk = withContext(Dispatchers.IO) { WolfCatalogCache.load(app, world) }
                if (disk == null) {
                    // No cache and no lanes: a plain loading state until the network answers.
                    _state.value = WolfCatalogLandingState(loading = true)
                } else {
                    // Freshness is judged before painting so the later branch can stop without
                    // touching the network.
                    val fresh = WolfCatalogCache.isFresh(app, disk)
                    // Set before painting, so a refreshTiles during the paint rebuilds from this
                    // disk copy.
                    rebuildLanes = { disk.toLanes() }
                    // Artwork is backfilled for the first LANE_PREVIEW items of each cached lane,
                    // the same cards the lanes show.
                    backfillArtwork(
                        disk.lanes.flatMap { lane -> lane.items.take(LANE_PREVIEW).map { with(WolfCatalogCache) { it.toUnified() } } },
                    )
                    _state.value = withContext(Dispatchers.Default) { loadLandingState(fresh, disk) }
                    Log.i(TAG, "Landing world=$world painted from disk fresh=$fresh")
                    // A fresh cache is final unless the caller forced a refresh; a stale one is
                    // painted and then refetched.
                    if (fresh && !forceRefresh) return@launch
                    network = true
                }
            }

            // Gives up when no provider of this world shows up; the state then reports a setup
            // failure.
            if (!awaitProviders()) {
                Log.w(TAG, "No catalog providers registered for world=$world bootstrap=${AnimeTvRepoBootstrap.status.value}")
                finishWithoutData(setupFailed = true)
                return@launch
            }

            // Counts fetch rounds; passed to fetchLanding and bounds the pending retries.
            var attempt = 0
            while (true) {
                val landing: CatalogLanding? = try {
                    withContext(Dispatchers.IO) { fetchLanding(network, attempt) }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    Log.w(TAG, "Landing failed: ${error.message}")
                    null
                }

                // A failed fetch counts as nothing pending, so it settles at once.
                val pending = landing?.pendingProviders ?: emptyList()
                // Providers still loading get a few more chances before the landing settles.
                val willRetry = pending.isNotEmpty() && attempt < PENDING_RETRIES

                // Only a landing with lanes replaces the builder and the state; an empty round
                // keeps whatever is shown.
                if (landing != null && landing.lanes.isNotEmpty()) {
                    rebuildLanes = { landing.toLanes() }
                    val shown = _state.value?.lanes.orEmpty()
                    // The merge gets the lanes on screen and the pending list, so partial rounds
                    // can keep earlier lanes.
                    _state.value = withContext(Dispatchers.Default) { mergeLandingState(landing, willRetry, shown, pending) }
                    withContext(Dispatchers.IO) {
                        // The cache is saved each round, with the retry flag passed along.
                        saveLandingCache(app, landing, willRetry)
                    }
                    // Artwork is fetched once the landing has settled, not for each partial round.
                    if (!willRetry) {
                        backfillArtwork(landing.lanes.flatMap { it.items.take(LANE_PREVIEW) })
                    }
                } else if (!willRetry) {
                    // Settles without lanes from this round; lanes painted earlier are kept by
                    // finishWithoutData.
                    finishWithoutData(landing)
                    return@launch
                }

                if (!willRetry) return@launch

                // An empty round with pending providers leaves the state as is and waits for the
                // next one.
                Log.i(TAG, "Landing world=$world waiting for pending=$pending attempt=${attempt + 1}")
                attempt++
                delay(PENDING_RETRY_MS)
            }
        }
    }

    /** Backfills title art for the given items, one pass at a time; a newer request waits for the running one. */
    private fun backfillArtwork(items: List<UnifiedContent>) {
        // At most one pass runs; while it does, only the newest request is kept. Example: with A
        // running, requests B then C leave only C to run after A.
        if (artworkJob?.isActive == true) {
            pendingArtwork = items
            return
        }
        val app = getApplication<Application>()
        artworkJob = viewModelScope.launch {
            // Runs inside viewModelScope, so clearing the view model stops the pass.
            backfillArtworkLoop(this@WolfCatalogViewModel, items, app)
            // Clears the field only if it still holds this pass, so a pass started after it is not
            // forgotten.
            if (artworkJob == coroutineContext.job) artworkJob = null
            // The waiting request starts once this pass has ended, which keeps passes one after
            // another.
            pendingArtwork?.let {
                pendingArtwork = null
                backfillArtwork(it)
            }
        }
    }

    /** Settles the landing when the providers produced no lanes; lanes already on screen are kept. */
    private fun finishWithoutData(landing: CatalogLanding? = null, setupFailed: Boolean = false) {
        // With no lanes on screen a fresh state is built: error when the fetch failed or any
        // provider failed. A landing with no lanes and no failed provider settles with no error.
        // With lanes shown, those lanes stay and only the flags and failed providers change.
        val current = _state.value ?: WolfCatalogLandingState()
        _state.value = if (current.lanes.isEmpty()) {
            WolfCatalogLandingState(
                loading = false,
                error = landing == null || landing.failedProviders.isNotEmpty(),
                providers = landing?.providers ?: emptyList(),
                failedProviders = landing?.failedProviders ?: emptyList(),
                setupFailed = setupFailed,
            )
        } else {
            current.copy(
                loading = false,
                refreshing = false,
                failedProviders = landing?.failedProviders ?: emptyList(),
                settingUp = false,
            )
        }
    }

    /**
     * True when any HOME-capable registered provider lists the current world.
     */
    private suspend fun worldRegistered(): Boolean =
        ContentLayerBootstrap.registry.withCapability(ProviderCapability.HOME).any { world in it.mediaKinds }

    /**
     * Waits for a provider of the current world to register. Gives up after [PROVIDER_WAIT_STEPS]
     * seconds outside of setup, after [SETUP_WAIT_STEPS] seconds overall, or when the bootstrap failed.
     */
    private suspend fun awaitProviders(): Boolean {
        // Ticks once per PROVIDER_WAIT_MS. idleTicks grows only while the bootstrap is not
        // running, ticks always. Example: a bootstrap running for 50 ticks and then idle gives up
        // at tick 80, one running forever at tick 120.
        var idleTicks = 0
        var ticks = 0
        while (true) {
            if (worldRegistered()) return true
            // Providers already loaded as CloudStream APIs are copied into the registry, then the
            // check runs again.
            if (APIHolder.apis.isNotEmpty() || APIHolder.allProviders.isNotEmpty()) {
                withContext(Dispatchers.IO) { ContentLayerBootstrap.syncFromCloudStream("wolfCatalog") }
                if (worldRegistered()) return true
            }
            val status = AnimeTvRepoBootstrap.status.value
            val settingUp = status == AnimeTvRepoBootstrap.Status.RUNNING
            val current = _state.value
            // Written only while no lanes are shown and only when the setup flag changes, not on
            // every tick.
            if (current != null && current.lanes.isEmpty() && current.settingUp != settingUp) {
                _state.value = current.copy(
                    loading = true,
                    error = false,
                    settingUp = settingUp,
                    setupFailed = false,
                )
            }
            // A failed bootstrap ends the wait only once the online plugins have loaded.
            if (status == AnimeTvRepoBootstrap.Status.FAILED && PluginManager.loadedOnlinePlugins) return false
            if (!settingUp) idleTicks++
            ticks++
            if (idleTicks >= PROVIDER_WAIT_STEPS || ticks >= SETUP_WAIT_STEPS) return false
            delay(PROVIDER_WAIT_MS)
        }
    }

    /** Ids and URLs of the bookmarked titles that have a watch state. */
    private fun favorites(): Pair<Set<Int>, Set<String>> {
        // Titles without an id or with no watch state are skipped; any error reading the store
        // yields no favorites.
        val bookmarked = runCatching {
            DataStoreHelper.allBookmarkedData.filter { item ->
                val id = item.id ?: return@filter false
                DataStoreHelper.getResultWatchState(id) != WatchType.NONE
            }
        }.getOrDefault(emptyList())
        // Ids come from the filtered list; the URLs pass through WolfTitleRefs.withKnownUrls.
        return bookmarked.mapNotNull { it.id }.toSet() to
            WolfTitleRefs.withKnownUrls(bookmarked.map { it.url })
    }

    /**
     * Each network lane keeps its own browse query for the world; discovery groups come from the
     * landing.
     */
    internal fun CatalogLanding.toLanes(): List<WolfLaneUi> {
        val (favoriteIds, favoriteUrls) = favorites()
        val mapped = lanes.map { lane ->
            laneUi(lane.key, lane.category, lane.genre, lane.region, lane.title, lane.browseQuery(this.world), lane.items, favoriteIds, favoriteUrls)
        }
        return withDiscovery(mapped, discovery)
    }

    /**
     * Rebuilds UI lanes from the cache, skipping whatever can no longer be read.
     */
    internal fun WolfCatalogCache.DiskLanding.toLanes(): List<WolfLaneUi> {
        val (favoriteIds, favoriteUrls) = favorites()
        val world = this@WolfCatalogViewModel.world

        // Lanes with an unknown category key, region lanes whose region is unknown, and lanes with
        // no visible playable items are dropped.
        val base = lanes.mapNotNull { lane ->
            val category = CatalogCategory.fromKey(lane.category) ?: return@mapNotNull null
            val genre = CatalogGenre.fromKey(lane.genre)
            val region = CatalogRegion.fromKey(lane.region)
            // A region lane cannot be browsed without its region.
            if (category == CatalogCategory.REGION && region == null) return@mapNotNull null
            // The lane key is kept as the browse key only for OTHER lanes.
            val query = CatalogQuery(
                world = world, category = category, region = region, genre = genre, laneKey = lane.key.takeIf { category == CatalogCategory.OTHER },
            )
            val playable = PlayableContent.visible(lane.items.map { with(WolfCatalogCache) { it.toUnified() } })
            if (playable.isEmpty()) return@mapNotNull null
            laneUi(lane.key, category, genre, region, lane.title, query, playable, favoriteIds, favoriteUrls)
        }
        val groups = discovery.mapNotNull { group ->
            val kind = runCatching { DiscoveryKind.valueOf(group.kind) }.getOrNull() ?: return@mapNotNull null
            DiscoveryGroup(
                kind = kind,
                tiles = group.tiles.mapNotNull { tile ->
                    val category = CatalogCategory.fromKey(tile.category) ?: return@mapNotNull null
                    DiscoveryTile(
                        kind = kind,
                        key = tile.key,
                        query = CatalogQuery(
                            world = world,
                            category = category,
                            region = CatalogRegion.fromKey(tile.region),
                            genre = CatalogGenre.fromKey(tile.genre),
                            year = tile.year,
                            laneKey = tile.laneKey,
                        ),
                        title = tile.title,
                    )
                },
            )
        }
        return withDiscovery(base, groups)
    }

    /**
     * Regional collections as a preview lane plus a shelf of browse tiles. The anime world
     * shows the classic cartoons instead.
     */
    private fun regionalLanes(
        favoriteIds: Set<Int>,
        favoriteUrls: Set<String>,
    ): List<WolfLaneUi> {
        val app = getApplication<Application>()
        val catalog = ContentLayerBootstrap.regionalCatalog

        val (collection, queries, titleRes) = when (world) {
            MediaKind.TvSeries -> Triple(
                CatalogCollection.GULF_SERIES,
                listOf(CatalogQuery.of(CatalogCollection.GULF_SERIES)) +
                    ArabCountry.GULF.map { CatalogQuery.of(CatalogCollection.GULF_SERIES, country = it) } +
                    listOf(
                        CatalogQuery.of(CatalogCollection.GULF_SERIES, era = CatalogEra.CLASSIC),
                        CatalogQuery.of(CatalogCollection.GULF_THEATRE),
                        CatalogQuery.of(CatalogCollection.ARABIC_THEATRE),
                    ),
                R.string.wolf_discovery_gulf,
            )
            MediaKind.Movie -> {
                val gulfTheatre = catalog.inCollection(CatalogCollection.GULF_THEATRE)
                Triple(
                    CatalogCollection.ARABIC_THEATRE,
                    listOf(
                        CatalogQuery.of(CatalogCollection.ARABIC_THEATRE),
                        CatalogQuery.of(CatalogCollection.GULF_THEATRE),
                    ) +
                        // Only the Gulf countries that have theatre titles.
                        ArabCountry.GULF
                            .filter { country -> gulfTheatre.any { country in it.countries } }
                            .map { CatalogQuery.of(CatalogCollection.GULF_THEATRE, country = it) } +
                        CatalogQuery.of(CatalogCollection.ARABIC_THEATRE, era = CatalogEra.CLASSIC),
                    R.string.wolf_discovery_theatre,
                )
            }
            MediaKind.Anime -> return cartoonLanes(favoriteIds, favoriteUrls)
        }

        // The preview lane appears only when the collection has titles, showing up to LANE_PREVIEW
        // cards and counting all of them.
        val items = catalog.inCollection(collection)
        val lanes = ArrayList<WolfLaneUi>()
        if (items.isNotEmpty()) {
            lanes += WolfLaneUi(
                key = REGIONAL_KEY + collection.key,
                title = WolfCatalogLabels.collection(app, collection, null, null),
                query = CatalogQuery.of(collection),
                rawTitle = "",
                items = items.take(LANE_PREVIEW).map { it.content.toCatalogCard(favoriteIds, favoriteUrls) },
                totalCount = items.size,
                isBrowsable = true,
            )
        }
        // The tile shelf is always added for these worlds; its count is the number of queries.
        lanes += WolfLaneUi(
            key = "discovery:regional",
            title = app.getString(titleRes),
            query = CatalogQuery(world = world),
            rawTitle = "",
            items = emptyList(),
            totalCount = queries.size,
            isBrowsable = false,
            tiles = queries.map { tile ->
                WolfTileUi(
                    key = REGIONAL_KEY + tile.cacheKey,
                    title = WolfCatalogLabels.title(app, tile, ""),
                    query = tile,
                    rawTitle = "",
                )
            },
        )
        return lanes
    }

    /** The classic cartoons preview lane and its browse tiles (series, movies, decades). */
    private fun cartoonLanes(
        favoriteIds: Set<Int>,
        favoriteUrls: Set<String>,
    ): List<WolfLaneUi> {
        val app = getApplication<Application>()
        val cartoonCatalog = ContentLayerBootstrap.cartoonCatalog
        // No classics means no cartoon lanes at all, not even the tile shelf.
        val classics = cartoonCatalog.classics()
        if (classics.isEmpty()) return emptyList()

        val collection = CatalogCollection.CLASSIC_CARTOONS
        val all = CatalogQuery.of(collection)
        val regional = cartoonCatalog.browse(all).regional
        // Series and movie tiles only when they have titles, then one tile per decade. Example: 3
        // series, 0 movies and two decades give four tiles.
        val tiles = listOfNotNull(
            all,
            all.copy(category = CatalogCategory.SERIES).takeIf { (regional?.series ?: 0) > 0 },
            all.copy(category = CatalogCategory.MOVIES).takeIf { (regional?.movies ?: 0) > 0 },
        ) + regional?.decades.orEmpty().map { (decade, _) -> all.copy(decade = decade) }
        return listOf(
            WolfLaneUi(
                key = REGIONAL_KEY + collection.key,
                title = WolfCatalogLabels.collection(app, collection, null, null),
                query = all,
                rawTitle = "",
                items = classics.take(LANE_PREVIEW).map { it.content.toCatalogCard(favoriteIds, favoriteUrls) },
                totalCount = classics.size,
                isBrowsable = true,
            ),
            WolfLaneUi(
                key = "discovery:cartoons",
                title = app.getString(R.string.wolf_cartoons_browse),
                query = CatalogQuery(world = world),
                rawTitle = "",
                items = emptyList(),
                totalCount = tiles.size,
                isBrowsable = false,
                tiles = tiles.map { tile ->
                    WolfTileUi(
                        key = "cartoons:${tile.cacheKey}",
                        title = WolfCatalogLabels.title(app, tile, ""),
                        query = tile,
                        rawTitle = "",
                    )
                },
            ),
        )
    }

    /** Inserts the regional and discovery lanes after the first [DISCOVERY_AFTER_LANES] content lanes. */
    private fun withDiscovery(content: List<WolfLaneUi>, groups: List<DiscoveryGroup>): List<WolfLaneUi> {
        // Regional shelves come before the curated groups. A tile whose query is remembered as
        // empty is dropped, and so is a group left with no tiles.
        val app = getApplication<Application>()
        val (favoriteIds, favoriteUrls) = favorites()
        val regional = regionalLanes(favoriteIds, favoriteUrls)
        val curation = groups.mapNotNull { group ->
            val tiles = group.tiles
                .filterNot { WolfDiscoveryMemory.isEmpty(it.query) }
                .map { tile ->
                    WolfTileUi(
                        key = tile.key,
                        title = WolfCatalogLabels.tile(app, tile),
                        query = tile.query,
                        rawTitle = tile.title,
                    )
                }
            tiles.takeIf { it.isNotEmpty() }?.let {
                WolfLaneUi(
                    key = "discovery:${group.kind.name.lowercase()}",
                    title = WolfCatalogLabels.discoveryGroup(app, group.kind, world),
                    query = CatalogQuery(world = world),
                    rawTitle = "",
                    items = emptyList(),
                    totalCount = tiles.size,
                    isBrowsable = false,
                    tiles = tiles,
                )
            }
        }
        val discovery = regional + curation
        if (discovery.isEmpty()) return content
        // Example: content A, B, C and shelves R, D give A, B, R, D, C; with fewer than two
        // content lanes the shelves follow them all.
        return content.take(DISCOVERY_AFTER_LANES) + discovery + content.drop(DISCOVERY_AFTER_LANES)
    }

    /**
     * Cards are capped at LANE_PREVIEW while totalCount keeps the full size. Example: 45 items
     * give 30 cards, count 45, browsable; 4 items are not browsable.
     */
    private fun laneUi(key: String, category: CatalogCategory, genre: CatalogGenre?, region: CatalogRegion?, rawTitle: String, query: CatalogQuery, items: List<UnifiedContent>, favoriteIds: Set<Int>, favoriteUrls: Set<String>): WolfLaneUi {
        val app = getApplication<Application>()
        return WolfLaneUi(
            key = key,
            title = WolfCatalogLabels.title(app, category, genre, rawTitle, world, region),
            query = query,
            rawTitle = rawTitle,
            items = items.take(LANE_PREVIEW).map { it.toCatalogCard(favoriteIds, favoriteUrls) },
            // The lane's full size, not the preview's.
            totalCount = items.size,
            isBrowsable = items.size >= MIN_BROWSE,
        )
    }

    /**
     * Enum values are stored by key or name, which the disk toLanes reads back; unknown ones are
     * dropped there.
     */
    internal fun CatalogLanding.toDisk(): WolfCatalogCache.DiskLanding = WolfCatalogCache.DiskLanding(
        world = world.name,
        fetchedAtMs = System.currentTimeMillis(),
        providers = providers,
        lanes = lanes.map { lane ->
            WolfCatalogCache.DiskLane(
                key = lane.key,
                category = lane.category.key,
                genre = lane.genre?.key,
                title = lane.title,
                items = lane.items.take(LANE_PREVIEW).map { with(WolfCatalogCache) { it.toDisk() } },
                region = lane.region?.key,
            )
        },
        discovery = discovery.map { group ->
            WolfCatalogCache.DiskGroup(
                kind = group.kind.name,
                tiles = group.tiles.map { tile ->
                    WolfCatalogCache.DiskTile(
                        key = tile.key,
                        category = tile.query.category.key,
                        genre = tile.query.genre?.key,
                        region = tile.query.region?.key,
                        year = tile.query.year,
                        laneKey = tile.query.laneKey,
                        title = tile.title,
                    )
                },
            )
        },
    )

    companion object {
        private const val TAG = "WOLF.Catalog"

        // Also bounds the items written to disk and the artwork backfill.
        const val LANE_PREVIEW = 30
        private const val MIN_BROWSE = 6
        const val CONTINUE_KEY = "continue_watching"
        private const val REGIONAL_KEY = "regional:"
        // Handed to the regional, cartoon and anime-side ensureFresh calls.
        private const val REGIONAL_REFRESH_DELAY_MS = 4_000L

        private const val PROVIDER_WAIT_MS = 1_000L
        // Seconds of waiting while the bootstrap is idle.
        private const val PROVIDER_WAIT_STEPS = 30
        // Total seconds of waiting, setup included.
        private const val SETUP_WAIT_STEPS = 120
        private const val PENDING_RETRIES = 6
        private const val PENDING_RETRY_MS = 2_500L

        /** Content lanes shown before the discovery lanes. */
        private const val DISCOVERY_AFTER_LANES = 2
    }
}

/**
 * The subtitle is the year as text, or null without one; a failing completion check counts as not
 * completed.
 */
internal fun UnifiedContent.toCatalogCard(favoriteIds: Set<Int>, favoriteUrls: Set<String>): AnimeTvCard =
    AnimeTvCard(
        id = id,
        title = titles.display,
        posterUrl = WolfArtwork.posterFor(this),
        subtitle = year?.toString(),
        year = year,
        unified = this,
        isFavorite = animeTvIsFavorite(this, favoriteIds, favoriteUrls),
        isCompleted = runCatching { AnimeTvResumeSelector.isCompletedMovie(this) }.getOrDefault(false)
    )
