package com.elvarex.cloudstream3.contentlayer.cartoons

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.adapter.MainApiContentProvider
import com.elvarex.cloudstream3.contentlayer.regional.RegionalIndex
import com.elvarex.cloudstream3.contentlayer.registry.ContentProviderRegistry
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

/**
 * Cartoon index: per-library site listings (persisted as [CartoonSitesState]) alongside the
 * akwam regional index, whose status is combined with the listings' status.
 */
class CartoonIndex(
    val akwam: RegionalIndex,
    // Libraries whose cartoon listings are kept, in listing order.
    private val libraries: List<MainApiContentProvider>,
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val siteTtlMs: Long = 24L * 60 * 60 * 1000,
    // Upper bound for listing one library; a timed-out listing keeps what is stored.
    private val listingTimeoutMs: Long = 90_000,
) {
    private val lock = Any()
    private var sites: CartoonSitesState = CartoonSitesState(format = FORMAT)
    private var dirty = false

    private val refreshMutex = Mutex()
    private val sitesStatus = MutableStateFlow(CartoonStatus())

    // Unknown keys are ignored so stored state with extra fields still decodes.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    val status: Flow<CartoonStatus> =
        combine(akwam.status, sitesStatus) { a, s ->
            CartoonStatus(version = a.version + s.version, building = a.building || s.building)
        }

    val building: Boolean
        get() = akwam.status.value.building || sitesStatus.value.building

    fun sitesSnapshot(): CartoonSitesState = synchronized(lock) { sites }

    fun restoreSites(serialized: String?) {
        if (serialized == null) return
        val restored = runCatching {
            json.decodeFromString(CartoonSitesState.serializer(), serialized)
        }.onFailure { Log.w(TAG, "Stored cartoon listings unreadable: ${it.message}") }
            .getOrNull() ?: return
        // A different format is dropped without marking dirty, so nothing is re-exported until a
        // new listing lands.
        if (restored.format != FORMAT) return
        synchronized(lock) {
            // Listings already held in memory win over the stored ones.
            if (sites.sites.isNotEmpty()) return
            sites = restored
            dirty = false
        }
        // Bumps the version without raising building.
        bump(false)
        Log.i(TAG, "Cartoon listings restored ${describe()}")
    }

    fun exportSitesIfDirty(): String? = synchronized(lock) {
        if (!dirty) return null
        val out = json.encodeToString(CartoonSitesState.serializer(), sites)
        // Clearing here makes later calls return null until another listing changes the state.
        dirty = false
        out
    }

    /** True when some library is unlisted or its listing is older than the site TTL. */
    fun sitesNeedRefresh(): Boolean {
        val now = clock()
        val listed = sitesSnapshot().sites
        return libraries.any { lib ->
            val entry = listed[lib.providerId]
            // Stale only strictly past the TTL: listed at 0 with a 24 h TTL, now = 86_400_000 is
            // fresh and 86_400_001 is stale.
            entry == null
                || now - entry.listedAtMs > siteTtlMs
        }
    }

    fun needsRefresh(): Boolean = sitesNeedRefresh() || akwam.needsRefresh()

    fun isRefreshing(): Boolean = refreshMutex.isLocked || akwam.isRefreshing()

    /** Every cached library listing turned into its provider's search hits; titles the provider
     *  cannot turn into a hit are skipped. */
    fun listedTitles(): List<ListedTitle> {
        val listed = sitesSnapshot().sites
        return libraries.flatMap { lib ->
            listed[lib.providerId]?.titles
                ?.mapNotNull { title ->
                    lib.listedCartoonHit(
                        title = title.title,
                        url = title.url,
                        poster = title.poster,
                    )?.let { ListedTitle(title, it) }
                }
                .orEmpty()
        }
    }

    /** Re-lists the enabled libraries that are stale (or all of them with [force]), each under the
     *  listing timeout, then persists the exported state if it changed. Returns false when another
     *  refresh is running or no library was due. */
    suspend fun refreshSites(
        registry: ContentProviderRegistry,
        force: Boolean = false,
        persist: suspend (String) -> Unit = {},
    ): Boolean {
        // tryLock never suspends, so a second caller gets false at once instead of waiting for the
        // running refresh.
        if (!refreshMutex.tryLock()) return false
        try {
            val now = clock()
            val due = libraries
                .filter { lib ->
                    val entry = sitesSnapshot().sites[lib.providerId]
                    (registry.get(lib.providerId)?.isEnabled != false) &&
                        (force || entry == null || now - entry.listedAtMs > siteTtlMs)
                }
            if (due.isEmpty()) return false
            val started = sitesStatus.value
            sitesStatus.value = started.copy(version = started.version + 1, building = true)
            // Libraries are listed one at a time.
            due.forEach { readLibrary(it) }
            exportSitesIfDirty()?.let { persist(it) }
            return true
        } finally {
            // Runs on success, failure and cancellation alike, so building is always cleared and
            // the version bumped once more for collectors.
            if (sitesStatus.value.building) {
                val value = sitesStatus.value
                sitesStatus.value = value.copy(version = value.version + 1, building = false)
            }
            refreshMutex.unlock()
        }
    }

    private suspend fun readLibrary(lib: MainApiContentProvider) {
        val started = clock()
        val listed = try {
            withTimeoutOrNull(listingTimeoutMs) { lib.cartoonLibrary?.listCartoons() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Listing ${lib.displayName} failed: ${e.message}")
            null
        }
        // Also null when the library has no cartoonLibrary.
        if (listed.isNullOrEmpty()) {
            // A failed, timed-out or empty listing keeps what is stored.
            Log.w(
                TAG,
                "Listing ${lib.displayName} unavailable; " +
                    "keeping ${sitesSnapshot().sites[lib.providerId]?.titles?.size ?: 0} stored",
            )
            return
        }
        synchronized(lock) {
            sites = sites.copy(
                sites = sites.sites + (
                    lib.providerId to CartoonSiteListing(
                        providerId = lib.providerId,
                        providerName = lib.displayName,
                        listedAtMs = clock(),
                        titles = listed,
                    )
                    ),
            )
            dirty = true
        }
        bump(true)
        Log.i(
            TAG,
            "Listing ${lib.displayName} titles=${listed.size} " +
                "playableKnown=${listed.count { it.playableEpisodes != null }} ms=${clock() - started}",
        )
    }

    private fun bump(building: Boolean) {
        val value = sitesStatus.value
        // Building is sticky here: bump(false) never clears a flag set by a running refresh; only
        // refreshSites' finally clears it.
        sitesStatus.value = value.copy(version = value.version + 1, building = building || value.building)
    }

    private fun describe(): String = sitesSnapshot().sites.values
        .joinToString(" ") { "${it.providerId}=${it.titles.size}" }

    companion object {
        const val FORMAT = 1
        private const val HOUR_MS = 3_600_000L
        private const val TAG = "ContentLayer.Cartoons"
    }
}
