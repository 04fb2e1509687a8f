/*
 * Keeps one Quran catalog in a StateFlow. The catalog is first taken from a cached JSON file, or
 * else from a snapshot bundled in the assets. A network refresh runs when that catalog is stale. A
 * fetched catalog is written to a temp file, renamed over the cache and only then published, under
 * the same mutex that guards the initial load. Both the loader and the refresher run on one IO
 * scope. A refreshing flag and a retry timestamp keep refreshes from piling up.
 */
package com.elvarex.cloudstream3.wolf.quran

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.contentlayer.quran.QuranCatalog
import com.elvarex.cloudstream3.contentlayer.quran.QuranCatalogParser
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

object QuranCatalogRepo {

    private const val TAG = "QuranCatalog"

    /** How long a fetched catalog counts as fresh. */
    private const val REFRESH_MS = 24L * 60 * 60 * 1000

    /** Minimum gap between automatic refresh attempts. */
    private const val RETRY_MS = 30L * 60 * 1000

    /**
     * Refuse a refreshed catalog whose recordings are down to less than this fraction of
     * the one currently shown.
     */
    private const val MIN_KEPT_SHARE = 0.6

    private const val API = "https://www.mp3quran.net/api/v3/"
    private const val ASSETS = "quran/"

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope for later calls. The IO
     * dispatcher suits the blocking file reads and network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()

    /** Null until a cached or bundled catalog has been loaded. */
    private val _catalog = MutableStateFlow<QuranCatalog?>(null)
    val catalog: StateFlow<QuranCatalog?> = _catalog

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    /**
     * Measured in elapsed realtime, so wall-clock changes don't affect it. Zero means no attempt
     * has been made yet.
     */
    @Volatile
    private var lastAttempt = 0L

    private val client by lazy {
        app.baseClient.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Publish a catalog immediately — cached, else bundled — then try to refresh when
     * stale, all off the calling thread.
     */
    fun ensure(context: Context) {
        val appContext = context.applicationContext
        // The load runs before the refresh check in the same coroutine, so the staleness test sees
        // the catalog just published. If the load fails, the failure is only logged and a refresh
        // is still tried.
        scope.launch {
            runCatching { load(appContext) }
                .onFailure { Log.e(TAG, "load failed", it) }
            refreshIfStale(appContext, force = false)
        }
    }

    /** Refresh regardless of the catalog's age and the retry gap. */
    fun refreshNow(context: Context) {
        val appContext = context.applicationContext
        scope.launch { refreshIfStale(appContext, force = true) }
    }

    private fun cacheFile(context: Context) = File(context.filesDir, ASSETS + "catalog.json")

    private suspend fun load(context: Context) = lock.withLock {
        // Once any catalog is published, later ensure calls skip the disk, so they never overwrite
        // a refreshed catalog with an older one.
        if (_catalog.value != null) return@withLock
        val cached = cacheFile(context).takeIf { it.isFile }?.let { file ->
            runCatching { QuranCatalogParser.decode(file.readText()) }
                .onFailure { Log.w(TAG, "cache unreadable: ${it.message}") }
                .getOrNull()
        }
        if (cached != null) {
            _catalog.value = cached
            return@withLock
        }
        // A missing required asset throws here, which leaves the catalog null until a refresh
        // succeeds.
        _catalog.value = bundled(context)
    }

    /** The snapshot shipped in the assets; fetchedAt 0 keeps it stale so a refresh follows. */
    private fun bundled(context: Context): QuranCatalog {
        fun asset(name: String) = context.assets.open(ASSETS + name)
            .bufferedReader().use { it.readText() }
        return QuranCatalogParser.parse(
            recitersArJson = asset("reciters_ar.json"),
            recitersEnJson = runCatching { asset("reciters_en.json") }.getOrNull(),
            suwarArJson = asset("suwar_ar.json"),
            suwarEnJson = runCatching { asset("suwar_en.json") }.getOrNull(),
            fetchedAt = 0L,
        )
    }

    private suspend fun refreshIfStale(context: Context, force: Boolean) {
        val current = _catalog.value
        val now = System.currentTimeMillis()
        // A catalog counts as fresh only when its age is from 0 up to just under 24 hours. A
        // negative age, such as after the clock moves back, counts as stale. The bundled catalog
        // has fetchedAt 0, so its age is huge and a refresh always follows.
        if (!force && current != null && now - current.fetchedAt in 0..<REFRESH_MS) return
        val nowElapsed = SystemClock.elapsedRealtime()
        if (!force && lastAttempt != 0L && nowElapsed - lastAttempt < RETRY_MS) return
        // A forced refresh still returns here while another refresh is running.
        if (_refreshing.value) return
        // The timestamp is stamped before fetching, so a failed attempt also delays the next
        // automatic one by 30 minutes.
        lastAttempt = nowElapsed
        _refreshing.value = true
        try {
            val fresh = QuranCatalogParser.parse(
                recitersArJson = fetch("reciters?language=ar"),
                recitersEnJson = runCatching { fetch("reciters?language=eng") }.getOrNull(),
                suwarArJson = fetch("suwar?language=ar"),
                suwarEnJson = runCatching { fetch("suwar?language=eng") }.getOrNull(),
                fetchedAt = now,
            )
            // Keep the shown catalog when the fetched one lost too many recordings.
            val shown = _catalog.value
            // For example, with 1000 recordings shown, a fetch with 599 is refused and one with
            // 600 is kept. The finally block still clears the refreshing flag.
            if (shown != null && fresh.recordingCount < shown.recordingCount * MIN_KEPT_SHARE) {
                Log.w(TAG, "refresh ignored: ${fresh.recordingCount} recordings vs ${shown.recordingCount}")
                return
            }
            lock.withLock {
                val file = cacheFile(context)
                file.parentFile?.mkdirs()
                // Writing to a temp file first means the cache file never holds a half-written
                // catalog. If the rename fails, the old file is deleted and the rename is tried
                // again.
                val tmp = File(file.parentFile, file.name + ".tmp")
                tmp.writeText(QuranCatalogParser.encode(fresh))
                if (!tmp.renameTo(file)) {
                    file.delete()
                    tmp.renameTo(file)
                }
                _catalog.value = fresh
            }
            Log.i(TAG, "refreshed: ${fresh.reciters.size} reciters, ${fresh.recordingCount} recordings")
        } catch (e: Exception) {
            Log.w(TAG, "refresh failed, keeping the catalog shown: ${e.message}")
        } finally {
            _refreshing.value = false
        }
    }

    private fun fetch(path: String): String {
        val request = Request.Builder()
            .url(API + path)
            .header("Accept", "application/json")
            .build()
        // The use block closes the response. A non-2xx status throws, and refreshIfStale catches
        // that and keeps the current catalog.
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                error("HTTP ${response.code} for $path")
            }
            response.body.string()
        }
    }
}
