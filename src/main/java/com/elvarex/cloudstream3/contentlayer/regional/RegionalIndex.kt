package com.elvarex.cloudstream3.contentlayer.regional

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.ProviderSearchHit
import com.elvarex.cloudstream3.contentlayer.catalog.LibraryRoute
import com.elvarex.cloudstream3.contentlayer.model.ContentExternalIds
import com.elvarex.cloudstream3.contentlayer.model.ContentForm
import com.elvarex.cloudstream3.contentlayer.model.ContentMetadata
import com.elvarex.cloudstream3.contentlayer.model.DubState
import com.elvarex.cloudstream3.contentlayer.model.MetaStrength
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.Sourced
import com.elvarex.cloudstream3.contentlayer.normalize.KindMemory
import com.elvarex.cloudstream3.contentlayer.registry.ContentProviderRegistry
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Downloads regional library pages from one provider and keeps the result
 * between launches.
 *
 * A refresh walks the listing pages of each shelf and then reads the missing
 * facts from the title pages. A shelf is walked in full again after
 * [fullWalkMs]; titles missing from a complete full walk are removed. Only one
 * [refresh] runs at a time.
 */
class RegionalIndex(
    val source: RegionalSource = RegionalSource.akwam(),
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val factsConcurrency: Int = 3,
    /** How long a shelf's listing is served before checking new pages. */
    private val listingTtlMs: Long = 12 * HOUR_MS,
    /** How long a full walk stays valid before the shelf is walked in full again. */
    private val fullWalkMs: Long = 7 * 24 * HOUR_MS,
    /** A fixed safety limit. The server normally decides where the list ends. */
    private val maxPages: Int = 200,
    /** How many facts reads pass between progress updates. */
    internal val progressEvery: Int = 24,
    /** The database is not written after every title. An interrupted refresh repeats a small amount of work. */
    internal val persistEvery: Int = 120,
) {
    // Guards state and dirty; every write to either happens inside it.
    internal val lock = Any()

    /**
     * Everything learned from the server. The state object is replaced every time
     * a page is changed, so another thread can read the old or new version but
     * never one that is half changed.
     */
    private var state: RegionalIndexState = RegionalIndexState(
        format = FORMAT,
        providerId = source.providerId,
        walkVersion = source.walkVersion,
    )

    private val refreshMutex = Mutex()

    /**
     * Set inside the state lock, cleared by [exportIfDirty]. It is true when
     * the state contains changes that are not saved yet.
     */
    private var dirty = false

    private val _status = MutableStateFlow(RegionalStatus())

    /** Refresh progress. It is counters only; the state is fetched separately. */
    val status: StateFlow<RegionalStatus> = _status.asStateFlow()

    /** Reads do not use the refresh lock. */
    fun snapshot(): RegionalIndexState = synchronized(lock) { state }

    // Stored text omits default values, and fields this class does not know are ignored when read.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    /**
     * True when a shelf's listing or full walk is stale, or when an entry
     * still lacks its facts.
     */
    fun needsRefresh(): Boolean {
        val now = clock()
        val snap = snapshot()
        if (source.routes.keys.any { shelf ->
                val old = snap.shelves[shelf]
                // For example, a listing 13 hours old exceeds the 12-hour listingTtlMs even when
                // the full walk is recent.
                old == null || now - old.listedAtMs > listingTtlMs ||
                    now - old.completeAtMs > fullWalkMs
            }
        ) return true
        return snap.entries.values.any { needsFacts(it) }
    }

    fun isRefreshing(): Boolean = refreshMutex.isLocked

    /**
     * Copies a stored search index into the in-memory state.
     *
     * The copy is used only when it has the current format and is from the
     * same provider. A copy made with an older [RegionalSource.walkVersion]
     * keeps its titles, but its shelves are walked in full on the next
     * refresh. A state that already has entries is never replaced.
     *
     * @param serialized text from the data store; null is ignored.
     */
    fun restore(serialized: String?) {
        if (serialized == null) return
        val loaded = runCatching { json.decodeFromString<RegionalIndexState>(serialized) }
            .onFailure { Log.w(TAG, "Stored index unreadable: ${it.message}") }
            .getOrNull() ?: return
        if (loaded.format != FORMAT || loaded.providerId != source.providerId) {
            Log.i(TAG, "Stored index format=${loaded.format} provider=${loaded.providerId} dropped")
            return
        }
        // Zeroed timestamps make now - 0 exceed both TTLs, so needsRefresh is true and every shelf
        // gets a full walk.
        val usable = if (loaded.walkVersion >= source.walkVersion) loaded else {
            Log.i(TAG, "Stored walks version=${loaded.walkVersion} < ${source.walkVersion}: next refresh walks in full")
            loaded.copy(
                shelves = loaded.shelves.mapValues {
                    it.value.copy(listedAtMs = 0, completeAtMs = 0)
                },
                walkVersion = source.walkVersion,
            )
        }
        synchronized(lock) {
            // This return leaves restore itself, so neither the kind memory nor publish runs for a
            // discarded copy.
            if (state.entries.isNotEmpty()) return // a refresh already produced a state; it wins
            state = usable
            dirty = usable !== loaded // a migrated state must be written back
        }
        // Titles on the Plays shelf are remembered as movies.
        loaded.entries.values.forEach { entry ->
            if (entry.shelf == RegionalShelf.PLAYS) KindMemory.remember(entry.url, MediaKind.Movie)
        }
        publish()
        Log.i(TAG, "Index restored ${describe()}")
    }

    /**
     * Returns the state as JSON, but only when it changed since the last
     * export.
     */
    fun exportIfDirty(): String? = synchronized(lock) {
        // Encoding and clearing happen under one lock, so a change made between them cannot be
        // marked saved.
        if (!dirty) return null
        val text = json.encodeToString(state)
        dirty = false
        text
    }

    /**
     * Downloads the listing pages and fills the missing details.
     *
     * The method returns false when another refresh is active, when the
     * provider is not installed in this app, or when the refresh fails.
     *
     * @param persist receives the exported JSON whenever the state has unsaved changes.
     */
    suspend fun refresh(
        registry: ContentProviderRegistry,
        force: Boolean = false,
        persist: suspend (String) -> Unit = {},
    ): Boolean {
        // tryLock does not wait. A second caller returns false at once, and unlock in finally runs
        // only after this lock succeeded.
        if (!refreshMutex.tryLock()) return false
        val startedAt = clock()
        try {
            val provider = registry.get(source.providerId)
            if (provider == null || !provider.isEnabled) {
                Log.i(TAG, "Refresh skipped: provider ${source.providerId} not installed")
                return false
            }
            synchronized(lock) {
                if (state.providerName != provider.displayName) {
                    state = state.copy(providerName = provider.displayName)
                }
            }
            // building is set only after the provider check, so a skipped refresh never shows as
            // building.
            _status.value = _status.value.copy(version = _status.value.version + 1, building = true)
            Log.i(TAG, "Refresh start force=$force ${describe()}")

            val shelves = WALK_ORDER.filter { it in source.routes }
            coroutineScope {
                val queue = Channel<String>(Channel.UNLIMITED)
                var done = 0
                val workers = List(factsConcurrency) {
                    launch {
                        for (key in queue) {
                            readFacts(provider, key)
                            done++
                            if (done % progressEvery == 0) publish()
                            // Saving during the refresh means a crash loses at most about
                            // persistEvery reads.
                            if (done % persistEvery == 0) exportIfDirty()?.let { persist(it) }
                        }
                    }
                }
                // Each key is sent at most once per refresh, even when it appears on several
                // shelves.
                val queued = HashSet<String>()
                for (shelf in shelves) {
                    // A full walk is due when forced, never done, or older
                    // than fullWalkMs.
                    var reviewFacts = true
                    val old = snapshot().shelves[shelf]
                    val now = clock()
                    // For example, with fullWalkMs of 7 days, a shelf completed 8 days ago is
                    // walked in full even without force.
                    if (!force && old != null && now - old.completeAtMs <= fullWalkMs) {
                        reviewFacts = false
                    }
                    // Without a full walk, only a stale listing is walked again.
                    val useCache = !reviewFacts && old != null && now - old.listedAtMs <= listingTtlMs
                    if (useCache) continue
                    walk(provider, shelf, source.routes.getValue(shelf), reviewFacts) { keys ->
                        enqueue(queued, queue, keys)
                    }
                }

                // Queue everything again in display order; titles already
                // queued or with facts are skipped.
                for (shelf in shelves) enqueue(queued, queue, snapshot().shelves[shelf]?.order ?: emptyList())
                // Closing lets each worker's loop end once the queue is drained; without it the
                // scope would never finish.
                queue.close()
                workers.forEach { it.join() }
            }

            publish()
            exportIfDirty()?.let { persist(it) }
            Log.i(TAG, "Refresh done ms=${clock() - startedAt} ${describe()}")
            return true
        } catch (c: CancellationException) {
            // Save the completed pages before the caller's scope is cancelled.
            exportIfDirty()?.let { runCatching { persist(it) } }
            throw c
        } catch (e: Exception) {
            // A failed refresh keeps the last index.
            Log.w(TAG, "Refresh failed: ${e.message}")
            exportIfDirty()?.let { runCatching { persist(it) } }
            return false
        } finally {
            publish() // show every change made before a failure
            // The building flag is cleared on every exit, including cancellation and failure.
            if (_status.value.building) {
                _status.value = _status.value.run { copy(version = version + 1, building = false) }
            }
            refreshMutex.unlock()
        }
    }

    // region shelf walk

    /**
     * Downloads listing pages for one shelf.
     *
     * A full walk reads until the server has no more pages; otherwise the walk
     * stops at the first page without new titles. It also ends after too many
     * pages in a row without unseen titles.
     */
    private suspend fun walk(
        provider: ContentProvider,
        shelf: RegionalShelf,
        route: LibraryRoute,
        full: Boolean,
        onNewKeys: (List<String>) -> Unit,
    ) {
        val listed = LinkedHashSet<String>()
        val discovered = ArrayList<String>()
        var serverSaysDone = false
        var firstPageRows = 0
        var lastPageRows = 0

        var page = 1
        var emptyStreak = 0
        while (page <= maxPages) {
            // A failed page after the first is requested once more.
            val result = provider.libraryPage(route, page)
                ?: (if (page > 1) provider.libraryPage(route, page) else null)
            if (result == null) {
                // A missing page counts as the end only when the last page
                // held fewer rows than the first one.
                serverSaysDone = page > 1 && lastPageRows in 1 until firstPageRows
                Log.w(TAG, "Listing ${shelf.name} page=$page unavailable end=$serverSaysDone")
                break
            }
            // Row counts used for the end check count only accepted rows.
            val rows = result.rows.flatMap { it.hits }.filter { shelf.accepts(it.mediaKind) }
            if (page == 1) firstPageRows = rows.size
            lastPageRows = rows.size
            // A title already listed earlier in this walk is dropped here, so a page that repeats
            // earlier rows counts as having nothing ready. Rows whose URL gives no key are
            // skipped.
            val ready = rows.mapNotNull { hit -> key(hit.url)?.let { k -> k to hit }?.takeIf { listed.add(it.first) } }
            if (ready.isEmpty()) {
                // Such a page is skipped while the server reports more pages. The streak resets
                // only on a page with new titles, so with MAX_REPEATED_PAGES = 8 the ninth such
                // page in a row ends the walk. A page with no accepted rows ends it at once.
                if (rows.isNotEmpty() && result.hasNext && ++emptyStreak <= MAX_REPEATED_PAGES) {
                    page++
                    continue
                }
                serverSaysDone = true
                break
            }

            // Titles not yet in the index count as new.
            val snap = snapshot()
            // The snapshot is taken before this page is written, so missing reflects the index
            // before the page.
            val missing = ready.filter { it.first !in snap.entries }.map { it.first }
            discovered += missing
            synchronized(lock) {
                val m = state.entries.toMutableMap()
                // upsert keeps the facts already read, so a listing update never forces a new
                // facts read.
                for ((k, hit) in ready) m[k] = upsert(m[k], hit, shelf)
                state = state.copy(entries = m)
                dirty = true
            }
            // All ready keys are passed on, not only new ones. enqueue still skips titles that
            // have facts or were queued already.
            onNewKeys(ready.map { it.first })

            when {
                !result.hasNext -> {
                    serverSaysDone = true
                    break
                }
                // A full walk reads every page; otherwise reading stops at
                // the first page without new titles.
                full || missing.isNotEmpty() -> {
                    emptyStreak = 0
                    page++
                }
                else -> break
            }
        }

        // The new order lists the titles of this walk first, then the older
        // ones that were not seen again.
        val stamp = clock()
        synchronized(lock) {
            val before = state.shelves[shelf] ?: RegionalShelfState()
            val listedOrder = listed.toList()
            // Removal checks run only when the list reached its end and found
            // at least half as many titles as were already stored.
            val reliable = full && serverSaysDone && listedOrder.size * 2 >= before.order.size
            val order = when {
                reliable -> listedOrder
                // The walk is unreliable, so titles not seen again stay, placed after this walk's
                // order.
                full -> listedOrder + before.order.filterNot { it in listed }
                else -> discovered + before.order.filterNot { it in discovered }
            }
            val entries = if (reliable) {
                val gone = before.order.toSet() - listed
                state.entries.filterKeys { it !in gone }
            } else state.entries
            // A walk that listed nothing and did not reach the end keeps the
            // old listing time.
            val listedAt = if (listed.isEmpty() && !serverSaysDone) before.listedAtMs else stamp
            state = state.copy(
                shelves = state.shelves + (shelf to RegionalShelfState(
                    order = order,
                    listedAtMs = listedAt,
                    completeAtMs = if (full && serverSaysDone) stamp else before.completeAtMs,
                )),
                entries = entries,
            )
            dirty = true
        }
        Log.i(TAG, "Listing ${shelf.name} full=$full complete=$serverSaysDone " +
            "pages=$page seen=${listed.size} new=${discovered.size}")
        publish()
    }

    // endregion
    // region item facts

    /**
     * Adds the details missing from a listing row.
     *
     * Failures are counted. The fact set is completed after the same title
     * fails three times. This keeps one damaged page from being downloaded by
     * every later refresh.
     */
    internal suspend fun readFacts(provider: ContentProvider, key: String) {
        // The entry may have been removed by a reliable walk after it was queued.
        val entry = snapshot().entries[key] ?: return
        // Facts may have been filled since the key was queued.
        if (!needsFacts(entry)) return
        val facts = try {
            provider.pageHeadFacts(
                ProviderContentRef(provider.providerId, provider.displayName, entry.url),
            )
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            null
        }
        val categories = facts?.sections
            .orEmpty()
            .mapNotNull { it.key.removePrefix(CATEGORY_PREFIX).takeIf { _ -> it.key.startsWith(CATEGORY_PREFIX) && it.key.length > CATEGORY_PREFIX.length } }
            .distinct()
        // A page that loads but has none of these facts counts as a failure, like an exception.
        val gotAnything = facts != null &&
            (facts.country != null || facts.year != null || facts.language != null || categories.isNotEmpty())
        synchronized(lock) {
            // The title may have been removed during the download; this return leaves readFacts
            // without writing.
            val current = state.entries[key] ?: return
            val updated = if (gotAnything) {
                current.copy(
                    country = facts.country?.value,
                    year = facts.year?.value,
                    language = facts.language?.value,
                    categories = categories,
                    factsVersion = FACTS_VERSION,
                    factsFailures = 0,
                )
            } else {
                // Failures 1 and 2 keep factsVersion 0 so the title is read again; the third sets
                // FACTS_VERSION and stops further reads.
                val failures = current.factsFailures + 1
                current.copy(
                    // After the limit the entry counts as done and is not
                    // read again.
                    factsVersion = if (failures >= MAX_FACT_FAILURES) FACTS_VERSION else 0,
                    factsFailures = failures,
                )
            }
            state = state.copy(entries = state.entries + (key to updated))
            dirty = true
        }
    }

    // endregion
    // region merge

    /**
     * Build the saved title from one listing row.
     *
     * A newer row replaces the listing fields; a missing poster keeps the old
     * one. Facts read from the title page are kept.
     */
    private fun upsert(old: RegionalEntry?, hit: ProviderSearchHit, shelf: RegionalShelf): RegionalEntry {
        val names = hit.titles
        // Capabilities are stored as sorted names. Names no longer in ProviderCapability are
        // dropped when converted back in toHit.
        val tags = hit.capabilities.map { it.name }.sorted()
        val new = RegionalEntry(
            url = hit.url,
            shelf = shelf,
            display = names.display,
            original = names.original,
            english = names.english,
            romaji = names.romaji,
            arabic = names.arabic,
            poster = hit.posterUrl,
            titleYear = hit.year,
            season = hit.season,
            seasonWord = hit.seasonWord,
            nativeId = hit.nativeId,
            typeLabel = hit.mediaTypeLabel,
            caps = tags,
        )
        if (old == null) return new
        return new.copy(
            poster = new.poster ?: old.poster,
            country = old.country,
            year = old.year,
            language = old.language,
            categories = old.categories,
            factsVersion = old.factsVersion,
            factsFailures = old.factsFailures,
        )
    }

    // endregion
    // region hits

    /**
     * Converts stored titles to search results.
     *
     * The order follows the saved shelf order.
     */
    fun hits(shelf: RegionalShelf, currentYear: Int): List<IndexedTitle> {
        val snap = snapshot()
        // Before the first refresh sets a provider name, the provider id is shown instead.
        val providerName = snap.providerName.takeIf { it.isNotBlank() } ?: source.providerId
        val order = snap.shelves[shelf]?.order.orEmpty()
        return order.mapNotNull { key ->
            val entry = snap.entries[key] ?: return@mapNotNull null
            IndexedTitle(
                entry,
                toHit(entry, snap.providerId, providerName, currentYear),
                Eras.usableYear(entry.year, currentYear),
            )
        }
    }

    private fun toHit(
        entry: RegionalEntry,
        providerId: String,
        providerName: String,
        currentYear: Int,
    ): ProviderSearchHit {
        val songs = entry.shelf == RegionalShelf.PLAYS
        var kind = entry.shelf.kind
        // A mixed shelf is identified by the title page. Other shelves already
        // contain only one media type, so their route kind is used.
        if (entry.shelf.mixedKinds) KindMemory.kindOf(entry.url)?.let { remembered ->
            if (entry.shelf.accepts(remembered)) kind = remembered
        }
        return ProviderSearchHit(
            providerId,
            providerName,
            entry.url,
            entry.nativeId,
            kind,
            NormalizedTitles(
                english = entry.english,
                romaji = entry.romaji,
                arabic = entry.arabic,
                original = entry.original,
                display = entry.display,
            ),
            entry.poster,
            entry.titleYear,
            ContentExternalIds(),
            entry.typeLabel,
            entry.caps.mapNotNull { name -> ProviderCapability.entries.firstOrNull { it.name == name } }.toSet(),
            entry.season,
            entry.seasonWord,
            ContentMetadata(
                country = entry.country?.toHitFact(providerId),
                year = Eras.usableYear(entry.year, currentYear)?.toHitFact(providerId),
                language = entry.language?.toHitFact(providerId),
                // Category "71" marks dubbed titles.
                dub = if ("71" in entry.categories) DubState.DUBBED.toHitFact(providerId) else null,
                sections = listOfNotNull(source.routes[entry.shelf]?.section),
            ),
            // Titles from the Plays shelf are marked as plays.
            if (songs) ContentForm.PLAY else null,
        )
    }

    // endregion
    // region misc

    private fun <T> T.toHitFact(providerId: String): Sourced<T> = Sourced(this, providerId, MetaStrength.PAGE)

    /** Updates the status counters when they changed. */
    internal fun publish() {
        val snap = snapshot()
        val listed = source.routes.keys.sumOf { snap.shelves[it]?.order?.size ?: 0 }
        val withFacts = snap.entries.values.count { it.factsVersion >= FACTS_VERSION }
        val pending = snap.entries.values.count { needsFacts(it) }
        val current = _status.value
        // The version changes only when a counter changes, so unchanged calls do not wake
        // observers.
        if (current.listed == listed && current.withFacts == withFacts && current.pendingFacts == pending) return
        _status.value = current.copy(
            version = current.version + 1,
            listed = listed,
            withFacts = withFacts,
            pendingFacts = pending,
        )
    }

    private fun describe(): String {
        val snap = snapshot()
        return source.routes.keys.joinToString(" ") { shelf ->
            val order = snap.shelves[shelf]?.order.orEmpty()
            "${shelf.name}=${order.size}/facts=${order.count { snap.entries[it]?.factsVersion == FACTS_VERSION }}"
        }
    }

    private fun needsFacts(entry: RegionalEntry) = entry.factsVersion < FACTS_VERSION

    private fun enqueue(queued: HashSet<String>, queue: Channel<String>, keys: List<String>) {
        for (key in keys) {
            val entry = snapshot().entries[key] ?: continue
            // The queue is unlimited and open here, so trySend does not drop a key.
            if (needsFacts(entry) && queued.add(key)) queue.trySend(key)
        }
    }

    // endregion

    companion object {
        const val FORMAT = 1
        private const val TAG = "ContentLayer.Regional"
        private const val HOUR_MS = 3_600_000L

        /** Pages in a row without unseen titles before a walk stops. */
        private const val MAX_REPEATED_PAGES = 8

        /** Failed facts reads after which an entry is treated as done. */
        private const val MAX_FACT_FAILURES = 3

        /** Prefix of provider category section keys; the rest is the category id. */
        private const val CATEGORY_PREFIX = "category:"

        /** Version of the facts read from title pages; entries below it are read again. */
        const val FACTS_VERSION = 1

        /** Order in which a refresh walks the shelves. */
        private val WALK_ORDER = listOf(
            RegionalShelf.PLAYS,
            RegionalShelf.SERIES,
            RegionalShelf.CARTOON_SERIES,
            RegionalShelf.CARTOON_MOVIES,
        )

        /**
         * A null key means the URL cannot be indexed; such rows are skipped by walk.
         */
        fun key(url: String): String? = KindMemory.keyOf(url)

        val RegionalShelf.kind: MediaKind
            get() = when (this) {
                RegionalShelf.PLAYS, RegionalShelf.CARTOON_MOVIES -> MediaKind.Movie
                RegionalShelf.SERIES, RegionalShelf.CARTOON_SERIES -> MediaKind.TvSeries
            }

        /** The title page must identify the subtype on these shelves. */
        val RegionalShelf.mixedKinds: Boolean
            get() = this == RegionalShelf.CARTOON_SERIES || this == RegionalShelf.CARTOON_MOVIES

        /** Cartoon shelves also accept anime. */
        fun RegionalShelf.accepts(kind: MediaKind): Boolean =
            kind == this.kind || (mixedKinds && kind == MediaKind.Anime)
    }
}
