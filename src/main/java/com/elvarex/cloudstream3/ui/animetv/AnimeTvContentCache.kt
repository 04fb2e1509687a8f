/*
 * Maps saved bookmarks and resume-watching records into UnifiedContent, checks favourite status
 * against sets of ids and urls, and caches catalog data in a singleton. Home pages are cached in
 * RAM and on disk, keyed by media kind and page, while details are cached in RAM only. A read
 * checks RAM first, then falls back to disk and fills RAM with what it finds. A write updates RAM
 * and then persists non-empty pages. Freshness is judged separately against a user-chosen refresh
 * interval, and a force-refresh flag in preferences lets the next catalog open skip the caches
 * once.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.elvarex.api.Log
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.SearchDiagnostics
import com.elvarex.cloudstream3.contentlayer.details.UnifiedDetails
import com.elvarex.cloudstream3.contentlayer.home.UnifiedHomeResult
import com.elvarex.cloudstream3.contentlayer.ids.ContentIds
import com.elvarex.cloudstream3.contentlayer.model.ContentExternalIds
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.ui.wolf.WolfCatalogCache
import com.elvarex.cloudstream3.ui.wolf.WolfDiscoveryMemory
import com.elvarex.cloudstream3.utils.DataStore
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable

/**
 * A ref restored by WolfTitleRefs wins over rebuilding from the bookmark. Otherwise a null or
 * blank api name becomes "unknown", a blank name becomes "Untitled", and a missing bookmark id
 * falls back to the url's hash code, giving an id such as "bm-42".
 */
fun bookmarkToUnified(bookmark: DataStoreHelper.BookmarkedData): UnifiedContent {
    WolfTitleRefs.restore(bookmark.url)?.let { return it }
    val provider = bookmark.apiName?.ifBlank { "unknown" } ?: "unknown"
    val url = bookmark.url ?: ""
    val title = (bookmark.name ?: "").ifBlank { "Untitled" }
    val bookmarkId = "bm-${bookmark.id ?: url.hashCode()}"
    return UnifiedContent(
        id = bookmarkId,
        mediaKind = MediaKind.fromTvType(bookmark.type),
        titles = NormalizedTitles(display = title),
        posterUrl = bookmark.posterUrl,
        year = bookmark.year,
        providers = listOf(
            ProviderContentRef(
                providerId = provider.trim().lowercase().replace(Regex("\\s+"), "-").ifBlank { "unknown" },
                providerName = provider,
                url = url,
                nativeId = bookmark.id?.toString(),
            )
        ),
        mediaTypeLabel = bookmark.type?.name,
    )
}

/**
 * The series id comes from the url and provider when the url is non-blank. Otherwise it is the
 * parentId or, failing that, the name's hash code. The same number becomes both the "series-"
 * content id and the provider nativeId.
 */
fun resumeToUnified(resume: DataStoreHelper.ResumeWatchingResult): UnifiedContent {
    WolfTitleRefs.restore(resume.url)?.let { return it }
    val provider = resume.apiName
    val seriesId = if (resume.url.isNotBlank()) {
        AnimeTvCanonicalIds.seriesId(resume.url, provider)
    } else {
        resume.parentId ?: resume.name.hashCode()
    }
    return UnifiedContent(
        id = "series-$seriesId",
        mediaKind = MediaKind.fromTvType(resume.type),
        titles = NormalizedTitles(display = resume.name),
        posterUrl = resume.posterUrl,
        providers = listOf(
            ProviderContentRef(
                providerId = provider.trim().lowercase().replace(Regex("\\s+"), "-"),
                providerName = provider,
                url = resume.url,
                nativeId = seriesId.toString(),
            )
        ),
        mediaTypeLabel = resume.type?.name,
    )
}

fun animeTvParentId(content: UnifiedContent): Int = ContentIds.legacyParentId(content)

/**
 * Returns true on the first match among the legacy parent id, the hash of the content id, any
 * provider nativeId that parses as an Int, or any non-blank provider url. This covers favourites
 * stored under any of those keys.
 */
fun animeTvIsFavorite(content: UnifiedContent, favoriteIds: Set<Int>, favoriteUrls: Set<String>): Boolean {
    if (animeTvParentId(content) in favoriteIds) return true
    if (content.id.hashCode() in favoriteIds) return true
    return content.providers.any { ref ->
        (ref.nativeId?.toIntOrNull()?.let { it in favoriteIds } == true) ||
            (ref.url.isNotBlank() && ref.url in favoriteUrls)
    }
}

/**
 * Two-tier cache: RAM (fast re-entry) + DataStore disk (survives app restart).
 */
object AnimeTvContentCache {
    private const val TAG = "AnimeTV.Cache"
    private const val FORCE_REFRESH_PREF = "animetv_force_catalog_refresh"
    private const val DISK_FOLDER = "animetv_home_cache"

    /**
     * Keys have the form "mediaKind:page", for example "Anime:1", and are shared by the RAM map
     * and the disk store.
     */
    private val homeByPage = ConcurrentHashMap<String, Entry<UnifiedHomeResult>>()
    private val detailsByContent = ConcurrentHashMap<String, Entry<UnifiedDetails>>()

    /**
     * fetchedAtMs is the time of the network fetch; a page loaded from disk keeps its stored time,
     * so freshness still reflects the original fetch.
     */
    data class Entry<T>(val data: T, val fetchedAtMs: Long)

    private fun prefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    private fun diskKey(mediaKind: String, page: Int): String = "$mediaKind:$page"

    /**
     * A missing or unrecognised stored key resolves to H2, the two-hour interval.
     */
    fun getInterval(context: Context): RefreshInterval {
        val key = prefs(context).getString(
            context.getString(R.string.animetv_refresh_interval_key),
            RefreshInterval.H2.key
        )
        return RefreshInterval.fromKey(key)
    }

    fun setInterval(context: Context, interval: RefreshInterval) {
        prefs(context).edit().putString(
            context.getString(R.string.animetv_refresh_interval_key),
            interval.key
        ).apply()
    }

    fun ttlMs(context: Context): Long? = getInterval(context).millis

    /**
     * MANUAL has null millis, so every entry counts as fresh until a refresh is forced. With H2
     * (7,200,000 ms), an entry fetched three hours ago is stale.
     */
    fun isFresh(fetchedAtMs: Long, context: Context): Boolean {
        val ttl = ttlMs(context) ?: return true
        return System.currentTimeMillis() - fetchedAtMs < ttl
    }

    /**
     * Never checks age; callers must pass fetchedAtMs to isFresh. A disk hit is copied into RAM so
     * later calls skip deserialisation.
     */
    fun getHome(context: Context, page: Int, mediaKind: String): Entry<UnifiedHomeResult>? {
        val key = diskKey(mediaKind, page)
        homeByPage[key]?.let { return it }
        val fromDisk = loadHomeFromDisk(context, page, mediaKind)
        if (fromDisk != null) {
            homeByPage[key] = fromDisk
        }
        return fromDisk
    }

    /**
     * RAM is updated even when the result is empty, but persistHomeToDisk skips empty pages, so an
     * empty page lives only until memory is cleared.
     */
    fun putHome(
        context: Context,
        page: Int,
        mediaKind: String,
        result: UnifiedHomeResult,
    ) {
        val fetchedAt = System.currentTimeMillis()
        val entry = Entry(result, fetchedAt)
        homeByPage[diskKey(mediaKind, page)] = entry
        persistHomeToDisk(context, page, mediaKind, result, fetchedAt)
    }

    /**
     * Details are held in memory only and are lost on process restart or invalidateMemory.
     */
    fun getDetails(contentId: String): Entry<UnifiedDetails>? = detailsByContent[contentId]

    fun putDetails(contentId: String, details: UnifiedDetails) {
        detailsByContent[contentId] = Entry(details, System.currentTimeMillis())
    }

    fun invalidateMemory() {
        homeByPage.clear()
        detailsByContent.clear()
    }

    /** Flags the next catalog open to fetch fresh pages and resets the related caches. */
    fun requestForceRefresh(context: Context) {
        invalidateMemory()
        prefs(context).edit().putBoolean(FORCE_REFRESH_PREF, true).apply()
        WolfCatalogCache.markStale(context)
        ContentLayerBootstrap.catalogService.invalidateNow()
        ContentLayerBootstrap.registry.resetHealthNow()
        WolfDiscoveryMemory.clear()
    }

    /**
     * One-shot read: the flag is cleared as soon as it is seen true, so only the first caller
     * after requestForceRefresh gets true.
     */
    fun consumeForceRefresh(context: Context): Boolean {
        val prefs = prefs(context)
        if (!prefs.getBoolean(FORCE_REFRESH_PREF, false)) return false
        prefs.edit().putBoolean(FORCE_REFRESH_PREF, false).apply()
        return true
    }

    /**
     * Without a context only RAM is cleared. With one, the disk entries "Anime:1" and "Anime:2"
     * are removed and other kinds or pages stay on disk. runCatching keeps a removal failure from
     * skipping WolfCatalogCache.clear.
     */
    fun invalidateAll(context: Context? = null) {
        invalidateMemory()
        context?.let {
            runCatching {
                DataStore.removeKey(it, DISK_FOLDER, diskKey("Anime", 1))
                DataStore.removeKey(it, DISK_FOLDER, diskKey("Anime", 2))
            }
            WolfCatalogCache.clear(it)
        }
    }

    fun invalidateDetails(contentId: String) {
        detailsByContent.remove(contentId)
    }

    /**
     * The key is the string stored in preferences, and labelRes is the string shown for the
     * choice.
     */
    enum class RefreshInterval(val key: String, val labelRes: Int, val millis: Long?) {
        M5("5m", R.string.animetv_refresh_5m, 5 * 60L * 1000),
        M10("10m", R.string.animetv_refresh_10m, 10 * 60L * 1000),
        M30("30m", R.string.animetv_refresh_30m, 30 * 60L * 1000),
        H1("1h", R.string.animetv_refresh_1h, 60 * 60L * 1000),
        H2("2h", R.string.animetv_refresh_2h, 2 * 60L * 60L * 1000),
        H6("6h", R.string.animetv_refresh_6h, 6 * 60L * 60L * 1000),
        H12("12h", R.string.animetv_refresh_12h, 12 * 60L * 60L * 1000),
        DAILY("daily", R.string.animetv_refresh_daily, 24 * 60L * 60L * 1000),
        MANUAL("manual", R.string.animetv_refresh_manual, null);

        companion object {
            /**
             * Falls back to H2 for null or unknown keys, which matches the default used in
             * getInterval.
             */
            fun fromKey(key: String?): RefreshInterval =
                entries.firstOrNull { it.key == key } ?: H2
        }
    }

    private fun persistHomeToDisk(
        context: Context,
        page: Int,
        mediaKind: String,
        result: UnifiedHomeResult,
        fetchedAtMs: Long,
    ) {
        // Empty results are not written, so an earlier non-empty page on disk is not overwritten
        // by an empty fetch. Serialisation or storage errors are logged and swallowed.
        if (result.items.isEmpty()) return
        runCatching {
            val disk = DiskHomePage(
                mediaKind = mediaKind,
                page = page,
                fetchedAtMs = fetchedAtMs,
                items = result.items.map { it.toDisk() },
            )
            DataStore.setKey(context, DISK_FOLDER, diskKey(mediaKind, page), disk)
            Log.i(TAG, "Persisted home cache kind=$mediaKind page=$page items=${disk.items.size}")
        }.onFailure { Log.w(TAG, "Failed to persist home cache: ${it.message}") }
    }

    private fun loadHomeFromDisk(
        context: Context,
        page: Int,
        mediaKind: String,
    ): Entry<UnifiedHomeResult>? {
        // Returns null when nothing is stored, when the stored page has no items, or when reading
        // throws; the error is logged in that last case. Callers therefore treat all three as a
        // cache miss.
        return runCatching {
            val disk = DataStore.getKey<DiskHomePage>(
                context,
                DISK_FOLDER,
                diskKey(mediaKind, page),
            ) ?: return@runCatching null
            if (disk.items.isEmpty()) return@runCatching null
            val result = UnifiedHomeResult(
                disk.items.map { it.toUnified(mediaKind) },
                SearchDiagnostics(
                    emptyList(),
                    disk.items.size,
                    disk.items.size,
                    0,
                    0L,
                ),
            )
            Entry(result, disk.fetchedAtMs)
        }.onFailure {
            Log.w(TAG, "Failed to load home cache: ${it.message}")
        }.getOrNull()
    }

    @Serializable
    data class DiskHomePage(
        @JsonProperty("mediaKind") val mediaKind: String,
        @JsonProperty("page") val page: Int,
        @JsonProperty("fetchedAtMs") val fetchedAtMs: Long,
        @JsonProperty("items") val items: List<DiskContent>,
    )

    /**
     * Only the display title, poster, year, type label and provider refs are persisted. Other
     * title forms and external ids do not survive a disk round trip.
     */
    @Serializable
    data class DiskContent(
        @JsonProperty("id") val id: String,
        @JsonProperty("displayTitle") val displayTitle: String,
        @JsonProperty("posterUrl") val posterUrl: String? = null,
        @JsonProperty("year") val year: Int? = null,
        @JsonProperty("mediaTypeLabel") val mediaTypeLabel: String? = null,
        @JsonProperty("providers") val providers: List<DiskProviderRef> = emptyList(),
    )

    @Serializable
    data class DiskProviderRef(
        @JsonProperty("providerId") val providerId: String,
        @JsonProperty("providerName") val providerName: String,
        @JsonProperty("url") val url: String,
        @JsonProperty("nativeId") val nativeId: String? = null,
        @JsonProperty("season") val season: Int? = null,
    )

    private fun UnifiedContent.toDisk() = DiskContent(
        id = id,
        displayTitle = titles.display,
        posterUrl = posterUrl,
        year = year,
        mediaTypeLabel = mediaTypeLabel,
        providers = providers.map {
            DiskProviderRef(
                providerId = it.providerId,
                providerName = it.providerName,
                url = it.url,
                nativeId = it.nativeId,
                season = it.season,
            )
        },
    )

    private fun DiskContent.toUnified(mediaKind: String) = UnifiedContent(
        id = id,
        mediaKind = runCatching { MediaKind.valueOf(mediaKind) }.getOrDefault(MediaKind.Anime),
        titles = NormalizedTitles(
            display = displayTitle,
            romaji = displayTitle,
            original = displayTitle,
        ),
        posterUrl = posterUrl,
        year = year,
        externalIds = ContentExternalIds(),
        providers = providers.map {
            ProviderContentRef(
                providerId = it.providerId,
                providerName = it.providerName,
                url = it.url,
                nativeId = it.nativeId,
                season = it.season,
            )
        },
        mediaTypeLabel = mediaTypeLabel,
    )
}
