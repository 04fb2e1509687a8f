/*
 * Caches and fetches provider home-section pages. cachedPage serves a stored page while it is
 * younger than pageTtl; otherwise it joins or starts one shared fetch per key in its own
 * supervisor scope, limited by a per-provider semaphore and a timeout. All three maps are read and
 * changed only while holding cacheMutex, and each finished fetch removes itself from inFlight and
 * stores only non-null pages. WalkProgress holds one provider's fetched pages and end flags, which
 * other coroutines read through volatile fields and a synchronized list.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSection
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSectionPage
import com.elvarex.cloudstream3.contentlayer.ProviderSearchHit
import com.elvarex.cloudstream3.contentlayer.cartoons.CartoonCatalog
import com.elvarex.cloudstream3.contentlayer.regional.RegionalCatalog
import com.elvarex.cloudstream3.contentlayer.registry.ContentProviderRegistry
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

class CatalogService(
    private val registry: ContentProviderRegistry,
    private val classifier: SectionClassifier,
    private val sectionTimeoutMs: Long,
    private val pageTtl: Duration,
    private val timeSource: TimeSource,
    private val perProviderConcurrency: Int,
    private val libraries: LibraryCatalog,
    private val landingSoftDeadlineMs: Long,
    private val landingFirstPaintMs: Long,
    private val browseSoftDeadlineMs: Long,
    private val browseFirstPaintMs: Long,
    fetchContext: CoroutineContext,
    private val regional: RegionalCatalog,
    private val cartoons: CartoonCatalog,
) {
    /**
     * A SupervisorJob keeps one failing fetch from cancelling the others. Running fetches here
     * rather than in the caller's scope means a cancelled caller does not cancel a fetch that
     * other callers are awaiting.
     */
    private val fetchScope = CoroutineScope(SupervisorJob() + fetchContext)
    private val cacheMutex = Mutex()
    private val pageCache = HashMap<String, Cached>()
    private val inFlight = HashMap<String, Deferred<ProviderHomeSectionPage?>>()
    private val semaphores = HashMap<String, Semaphore>()

    /**
     * Loads the page for [key] through [load], reusing a cached page younger than [pageTtl]
     * and sharing one in-flight fetch per key; at most [perProviderConcurrency] fetches run
     * per provider at a time.
     */
    private suspend fun cachedPage(
        key: String,
        provider: ContentProvider,
        label: String,
        load: suspend () -> ProviderHomeSectionPage?,
    ): ProviderHomeSectionPage? {
        // Lookup and registration share one critical section, so two callers with the same key
        // cannot both start a fetch.
        val work = cacheMutex.withLock {
            pageCache[key]?.let {
                // withLock is inline, so this returns from cachedPage and releases the lock. For
                // example, with pageTtl of 5 minutes, a page stored 6 minutes ago is dropped and
                // fetched again.
                if (it.at.elapsedNow() < pageTtl) return it.page
                pageCache.remove(key)
            }
            inFlight.getOrPut(key) {
                // Semaphores are keyed by providerId, not by page key, so every page of one
                // provider shares the same permits. Entries are never removed.
                val semaphore = semaphores.getOrPut(provider.providerId) { Semaphore(perProviderConcurrency) }
                fetchScope.async {
                    val start = timeSource.markNow()
                    var page: ProviderHomeSectionPage? = null
                    try {
                        // The timeout starts only once a permit is held. A timeout or a null load
                        // leaves page null, so nothing is cached and the next call retries.
                        page = semaphore.withPermit { withTimeoutOrNull(sectionTimeoutMs) { load() } }
                        Log.i(
                            TAG,
                            "Page provider=${provider.displayName} $label " +
                                "rows=${page?.rows?.size ?: -1} " +
                                "hits=${page?.rows?.sumOf { it.hits.size } ?: -1} " +
                                "ms=${start.elapsedNow().inWholeMilliseconds}",
                        )
                    } finally {
                        val loaded = page
                        // NonCancellable so the bookkeeping also runs when the fetch is cancelled.
                        withContext(NonCancellable) {
                            // Removing the entry under the lock makes later callers start a new
                            // fetch instead of reusing this finished Deferred.
                            cacheMutex.withLock {
                                inFlight.remove(key)
                                if (loaded != null) pageCache[key] = Cached(loaded, timeSource.markNow())
                            }
                        }
                    }
                    page
                }
            }
        }
        // Awaiting outside the lock lets other keys proceed meanwhile. If load threw, every
        // awaiter of this key gets the exception.
        return work.await()
    }

    /** A fetched page and the moment it was stored. */
    private class Cached(val page: ProviderHomeSectionPage, val at: TimeMark)

    private class Work<T>(val provider: ContentProvider, val block: suspend () -> T) {
        @Volatile var done = false
        @Volatile var result: T? = null
    }

    /** Progress of one provider's page walk: the pages fetched so far and whether the walk has ended. */
    private class WalkProgress(
        val provider: ContentProvider,
        val label: String,
        val section: ProviderHomeSection? = null,
        val route: LibraryRoute? = null,
    ) {
        /** The walk has no more pages to fetch. */
        @Volatile var exhausted = false

        /** The walk ended with an error. */
        @Volatile var failed = false

        /** The walk has ended. */
        @Volatile var finished = false

        /** Pages in walk order. Guarded by its own monitor. */
        private val pages = mutableListOf<List<ProviderSearchHit>>()

        val pagesUsed: Int
            get() = synchronized(pages) { pages.size }

        fun add(hits: List<ProviderSearchHit>) {
            synchronized(pages) { pages.add(hits) }
        }

        /**
         * Returns null, not an exception, for an index past the pages fetched so far.
         */
        fun page(index: Int): List<ProviderSearchHit>? =
            synchronized(pages) { pages.getOrNull(index) }

        /**
         * failed is written before finished, so a reader that sees finished as true also sees the
         * matching failed value.
         */
        fun end(failed: Boolean = false) {
            this.failed = failed
            exhausted = true
            finished = true
        }
    }

    companion object {
        private const val TAG = "ContentLayer.Catalog"

        /** Whether [label] names a movie section. */
        fun isMovieType(label: String?): Boolean =
            label == "AnimeMovie" || label == "Movie"

    }
}
