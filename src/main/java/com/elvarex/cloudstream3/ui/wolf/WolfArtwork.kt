package com.elvarex.cloudstream3.ui.wolf

import android.content.Context

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.utils.DataStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Maintains reusable poster art for all unified cards.
 *
 * Art is learned from cards that already carry it and backfilled from provider details for
 * cards that don't. Found posters and misses are kept per provider ref in [WolfArtworkIndex]
 * and persisted in the DataStore.
 */
object WolfArtwork {
    private const val TAG = "WOLF.Artwork"
    private const val BATCH = 9
    private const val MAX_FETCH_PER_CALL = 60
    private const val FETCH_TIMEOUT_MS = 15_000L

    /**
     * Details calls hit provider backends. At most this many fetches hold a permit at once.
     */
    private const val CONCURRENT_FETCHES = 3
    private val fetchPermits = Semaphore(CONCURRENT_FETCHES)

    private val index = WolfArtworkIndex()
    // Set when the index has changes that are not yet written to disk.
    @Volatile
    private var dirty = false

    @Volatile
    private var restored = false

    /**
     * Keys of provider refs with a fetch in flight: the same ref is fetched at most once at a time.
     */
    private val inFlight: MutableSet<String> =
        java.util.Collections.synchronizedSet(HashSet<String>())

    fun restore(context: Context) {
        // The flag is set before reading, so a failed read is not retried in this process.
        if (restored) return
        restored = true
        runCatching {
            // Drop the old "index" entry before reading the page map.
            DataStore.removeKey(context, "wolf_artwork", "index")
            val entries = DataStore.getKey<Map<String, WolfArtworkIndex.Entry>>(
                context, "wolf_artwork", "pages"
            ).orEmpty()
            index.restore(entries)
            Log.i(TAG, "Artwork restored entries=${entries.size}")
        }.onFailure { error ->
            Log.w(TAG, "Artwork read failed: ${error.message}")
        }
    }

    fun save(context: Context) {
        if (!dirty) return
        // The flag is cleared before writing, so a failed write waits for the next change.
        dirty = false
        runCatching {
            DataStore.setKey(context, "wolf_artwork", "pages", index.export())
        }.onFailure { error ->
            Log.w(TAG, "Artwork write failed: ${error.message}")
        }
    }

    /** Display artwork for [content], falling back to any provider ref we already know. */
    fun posterFor(content: UnifiedContent): String? =
        content.posterUrl ?: index.posterFor(content.providers)

    /** Learn the art for refs of a card the caller already holds. */
    fun remember(content: UnifiedContent, posterUrl: String? = content.posterUrl) {
        // Never key art on a merged multi-season card: its poster belongs to one season but it
        // spans all of them, so caching it would bleed that poster across every season sub-card.
        if (!posterUrl.isNullOrBlank() && content.providers.isNotEmpty() &&
            !WolfArtworkIndex.spansSeasons(content.providers)
        ) {
            // The index is marked dirty only when remember reports a change.
            if (index.remember(content.providers, posterUrl, System.currentTimeMillis(), false)) {
                dirty = true
            }
        }
    }

    /** Cards that could still gain art after consulting the persistent index. */
    fun missing(items: List<UnifiedContent>): List<UnifiedContent> {
        val now = System.currentTimeMillis()
        return items.filter { posterFor(it) == null && index.needsFetch(it.providers, now) }
    }

    /**
     * Resolves missing art and reports each batch that found posters so the screen repaints
     * progressively. Returns the number of posters found.
     */
    suspend fun backfill(
        context: Context,
        items: List<UnifiedContent>,
        onFound: suspend () -> Unit = {},
    ): Int = withContext(Dispatchers.IO) {
        restore(context)
        // Retain art the items already carry before asking providers for the rest.
        items.forEach { content -> content.posterUrl?.let { remember(content) } }
        // Duplicate ids are fetched once. With the cap of 60 and batches of 9, the fetch runs as
        // six batches of 9 and one of 6.
        val candidates = missing(items)
            .distinctBy { it.id }
            .take(MAX_FETCH_PER_CALL)
        // Nothing missing: return before any callback on the main dispatcher.
        if (candidates.isEmpty()) return@withContext 0
        var updated = 0
        candidates.chunked(BATCH).forEach { batch ->
            val found = coroutineScope {
                batch.map { item -> async { fetchOne(item) } }.awaitAll()
            }.count { it }
            updated += found
            if (found > 0) {
                save(context)
                // Repaint only after the batch is saved, on the UI dispatcher.
                withContext(Dispatchers.Main) { onFound() }
            }
        }
        Log.i(TAG, "Backfill asked=${candidates.size} found=$updated known=${index.size}")
        // This writes misses recorded by batches that found no poster.
        save(context)
        updated
    }

    /** Returns whether a non-null poster was found. Misses are recorded in the index. */
    private suspend fun fetchOne(content: UnifiedContent): Boolean {
        // A card with no non-blank provider url records nothing and counts as not found.
        val ref = content.providers.firstOrNull { it.url.isNotBlank() } ?: return false
        // Skip if another fetch for this exact provider ref is already running.
        val key = WolfArtworkIndex.key(ref)
        // A ref already being fetched returns false without touching the index. The finally block
        // frees the key after a hit, a miss, a timeout or an error.
        if (!inFlight.add(key)) return false
        try {
            // The permit covers the whole timed call, so at most three provider calls run at once
            // across all batches and callers.
            val poster = fetchPermits.withPermit {
                withTimeoutOrNull(FETCH_TIMEOUT_MS) {
                    // A provider error, an unknown providerId or a timeout all yield null and are
                    // recorded below as a miss.
                    runCatching {
                        ContentLayerBootstrap.registry.get(ref.providerId)?.details(ref)?.posterUrl
                    }.getOrNull()
                }
            }
            val now = System.currentTimeMillis()
            val found = if (!poster.isNullOrBlank()) {
                // The fetched ref is stored with the default flag before the card's other refs are
                // stored with false.
                index.remember(listOf(ref), poster, now)
                index.remember(content.providers, poster, now, false)
                true
            } else {
                index.rememberMiss(ref, now)
                false
            }
            // This is set for hits and misses alike, so misses are persisted too.
            dirty = true
            return found
        } finally {
            inFlight.remove(key)
        }
    }
}
