package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.ProviderHomeSectionPage
import com.elvarex.cloudstream3.contentlayer.cartoons.CartoonCatalog
import com.elvarex.cloudstream3.contentlayer.regional.RegionalCatalog
import com.elvarex.cloudstream3.contentlayer.registry.ContentProviderRegistry
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

class CatalogService(
    private val registry: ContentProviderRegistry = ContentProviderRegistry.shared,
    private val classifier: SectionClassifier = SectionClassifier(),
    private val sectionTimeoutMs: Long = 20_000L,
    private val pageTtl: Duration = 10.minutes,
    private val timeSource: TimeSource = TimeSource.Monotonic,
    private val perProviderConcurrency: Int = 4,
    private val libraries: LibraryCatalog = LibraryCatalog.EMPTY,
    private val landingSoftDeadlineMs: Long = 7_000L,
    private val landingFirstPaintMs: Long = 2_500L,
    private val browseSoftDeadlineMs: Long = 8_000L,
    private val browseFirstPaintMs: Long = 2_500L,
    fetchContext: CoroutineContext = Dispatchers.IO,
    val regional: RegionalCatalog? = null,
    val cartoons: CartoonCatalog? = null,
) {

    /**
     * The age is measured from a TimeMark of the injected timeSource, so with the default
     * Monotonic source, wall-clock changes do not affect expiry.
     */
    private class Cached(val page: ProviderHomeSectionPage, val at: TimeMark)
    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope or its sibling fetches.
     */
    private val fetchScope = CoroutineScope(SupervisorJob() + fetchContext)

    private val cacheMutex = Mutex()
    private val pageCache = HashMap<String, Cached>()
    private val inFlight = HashMap<String, Deferred<ProviderHomeSectionPage>>()
    private val semaphores = HashMap<String, Semaphore>()

    /**
     * Only cached pages are dropped; in-flight fetches and per-provider semaphores stay, so
     * running fetches still finish.
     */
    suspend fun invalidate() {
        cacheMutex.withLock { pageCache.clear() }
    }

    /**
     * Fire-and-forget for callers that cannot suspend: this returns before the cache is cleared,
     * so a read made right after may still hit old pages.
     */
    fun invalidateNow() {
        fetchScope.launch { invalidate() }
    }

    companion object {
        private const val TAG = "ContentLayer.Catalog"

        // Deadline for the membership probe.
        private const val MEMBERSHIP_DEADLINE_MS = 4_000L
        private const val YEAR_TILES = 12
        private const val MIN_YEAR_ITEMS = 3
        private const val MIN_DERIVED_LANE = 3

        private const val MIN_WALK_MS = 1_500L
        private const val MAX_BARREN_PAGES = 3

        // Polling interval while waiting for results to become ready.
        private const val READY_POLL_MS = 100L

        private val GENRE_ORDER = listOf(
        CatalogGenre.ACTION, CatalogGenre.ROMANCE, CatalogGenre.COMEDY,
        CatalogGenre.HORROR, CatalogGenre.DRAMA, CatalogGenre.ADVENTURE,
        CatalogGenre.FANTASY, CatalogGenre.CRIME, CatalogGenre.THRILLER,
        CatalogGenre.SCI_FI, CatalogGenre.SPORTS,
    )

    private val SERIES_COLLECTIONS = listOf(
        CatalogCategory.RECENTLY_ADDED, CatalogCategory.RAMADAN,
        CatalogCategory.DUBBED, CatalogCategory.SHOWS,
    )
    private val MOVIE_COLLECTIONS = listOf(
        CatalogCategory.RECENTLY_ADDED, CatalogCategory.DUBBED,
    )

    /**
     * Exact, case-sensitive match against two labels; null or any other label gives false.
     */
    fun isMovieType(label: String?): Boolean = label == "AnimeMovie" || label == "Movie"
}
}
