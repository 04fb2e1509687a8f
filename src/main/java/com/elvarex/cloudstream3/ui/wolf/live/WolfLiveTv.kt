/*
 * Keeps the live-TV data in memory as one state flow and mirrors it to JSON files in a directory
 * under the app's files. Every operation runs on a private IO scope, and a mutex serializes them.
 * Each operation first calls restore, which loads the files once per process, so whichever
 * operation comes first triggers the load. update and health change one part of the snapshot,
 * publish it, then write that part's file. refresh runs its network import outside the lock, so
 * user changes can land meanwhile, and stores its timing and back-off in a refresh file.
 */
package com.elvarex.cloudstream3.ui.wolf.live

import android.content.Context
import android.util.Log
import com.elvarex.cloudstream3.app
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request

/**
 * The live-TV hub: keeps the [LiveIndex] that [IptvOrgImporter] builds from the iptv-org API, the
 * [LiveUserState] and the channels' health, persists them under the app's files, and refreshes the
 * index by [LiveRefreshPolicy]. Screens read [snapshot]; every change goes through here.
 */
object WolfLiveTv {
    private const val TAG = "WolfLiveTv"
    private const val DIR = "wolf_live"

    /** When the index was last fetched, and the back-off after failed fetches. */
    internal data class RefreshMeta(val checkedAt: Long = 0L, val nextTryAt: Long = 0L, val failures: Int = 0)

    private val _snapshot = MutableStateFlow(LiveSnapshot())
    val snapshot: StateFlow<LiveSnapshot> = _snapshot

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    /**
     * Read and set only while lock is held, which makes the once-per-process load hold even with
     * concurrent callers.
     */
    private var restored = false
    private var meta = RefreshMeta()

    /** Publishes the stored index, user state and health, once per process. */
    fun restoreAsync(ctx: Context) {
        val appContext = ctx.applicationContext
        scope.launch { lock.withLock { restore(appContext) } }
    }

    /** Fetches a new index when [LiveRefreshPolicy.indexDue] says so. */
    fun ensureFresh(ctx: Context, reason: String) {
        val appContext = ctx.applicationContext
        // reason is used only in the refresh log line.
        scope.launch { refresh(appContext, reason) }
    }

    /** Applies [change] to the user state, publishes and stores it. */
    fun update(ctx: Context, change: (LiveUserState) -> LiveUserState) {
        val appContext = ctx.applicationContext
        scope.launch {
            lock.withLock {
                restore(appContext)
                val state = change(_snapshot.value.state)
                _snapshot.update { it.copy(state = state) }
                write(appContext, "state.json", state)
            }
        }
    }

    fun toggleFavorite(ctx: Context, channelId: String) =
        update(ctx) { it.withFavorite(channelId, !it.isFavorite(channelId)) }

    /** The player got [stream] of the channel playing. */
    fun reportSuccess(ctx: Context, channelId: String, stream: String) =
        health(ctx, channelId) { LiveHealth.success(it, System.currentTimeMillis(), stream) }

    /** None of the channel's streams played. */
    fun reportFailure(ctx: Context, channelId: String) =
        health(ctx, channelId) { LiveHealth.failure(it, System.currentTimeMillis()) }

    private fun health(ctx: Context, channelId: String, change: (LiveHealthEntry?) -> LiveHealthEntry) {
        val appContext = ctx.applicationContext
        scope.launch {
            lock.withLock {
                restore(appContext)
                // A new map with this channel's entry replaced; the first report for a channel
                // passes null to change.
                val book = _snapshot.value.health + (channelId to change(_snapshot.value.health[channelId]))
                _snapshot.update { it.copy(health = book) }
                // The flow is updated before the write, and a failed write is only logged, so the
                // published health can be ahead of the file.
                write(appContext, "health.json", book)
            }
        }
    }

    /** Call with [lock] held. */
    private fun restore(ctx: Context) {
        if (restored) return
        // Set before reading, so a restore whose files are missing or unreadable is not retried.
        // Such files read as null and fall back to empty defaults.
        restored = true
        val stored = read<LiveIndex>(ctx, "index.json")
        // An index curated by older rules is curated again by the current ones.
        val index = stored?.let { if (it.rules == LiveIndexPolicy.RULES) it else LiveIndexPolicy.apply(it) }
        val state = (read<LiveUserState>(ctx, "state.json") ?: LiveUserState()).withCurrentPolicy()
        val health = read<Map<String, LiveHealthEntry>>(ctx, "health.json").orEmpty()
        meta = read<RefreshMeta>(ctx, "refresh.json") ?: RefreshMeta()
        _snapshot.update { it.copy(index = index, state = state, health = health) }
    }

    private suspend fun refresh(ctx: Context, reason: String) {
        val now = System.currentTimeMillis()
        lock.withLock {
            restore(ctx)
            val snap = _snapshot.value
            // Returns without fetching when a refresh is already running or the policy says the
            // index is not due. refreshing is set under the same lock, so only one caller gets
            // past this point.
            if (snap.refreshing || !LiveRefreshPolicy.indexDue(snap.index != null, meta.checkedAt, meta.nextTryAt, now, false)) return
            _snapshot.update { it.copy(refreshing = true) }
        }
        Log.i(TAG, "refreshing the index ($reason)")
        // Runs without the lock. A channel count the policy refuses becomes an IOException, so it
        // takes the same failure path and back-off as a network error.
        val built = runCatching {
            IptvOrgImporter.import(now) { name -> fetch(name) }.also {
                val previous = _snapshot.value.index?.channels?.size
                if (!LiveRefreshPolicy.accept(previous, it.channels.size)) {
                    throw IOException("refused an index of ${it.channels.size} channels (had $previous)")
                }
            }
        }
        lock.withLock {
            built.onSuccess { index ->
                val old = _snapshot.value
                // The state is read again under the lock, so user changes made during the fetch
                // are kept and then migrated by the new index's renames.
                val state = old.state.migrated(index.renames)
                    .withNetworkRenames(LiveIndexPolicy.networkRenames(old.index, index))
                    .withCurrentPolicy()
                // A success resets failures and nextTryAt to zero.
                meta = RefreshMeta(checkedAt = now)
                write(ctx, "index.json", index)
                write(ctx, "state.json", state)
                _snapshot.update { it.copy(index = index, state = state, refreshing = false, lastError = null) }
            }.onFailure { e ->
                Log.w(TAG, "refresh failed: $e")
                val failures = meta.failures + 1
                // The back-off grows with the count of consecutive failures; the third failure in
                // a row asks backoff for 3.
                meta = meta.copy(nextTryAt = now + LiveRefreshPolicy.backoff(failures), failures = failures)
                _snapshot.update { it.copy(refreshing = false, lastError = e.message ?: e.javaClass.simpleName) }
            }
            // Written on both paths so the timing and back-off survive a restart.
            write(ctx, "refresh.json", meta)
        }
    }

    /** One collection of the API; the importer reads and closes it. */
    private fun fetch(name: String): InputStream {
        val response = app.baseClient.newCall(Request.Builder().url("${IptvOrgImporter.API}/$name.json").build()).execute()
        // A failed response is closed here because no stream goes to the importer; a successful
        // body stream is left open for the importer.
        if (!response.isSuccessful) {
            response.close()
            throw IOException("$name: HTTP ${response.code}")
        }
        return response.body.byteStream()
    }

    /**
     * Creates the directory on every call, so reads and writes never depend on it already
     * existing.
     */
    private fun file(ctx: Context, name: String) = File(File(ctx.filesDir, DIR).apply { mkdirs() }, name)

    private inline fun <reified T : Any> read(ctx: Context, name: String): T? = runCatching {
        file(ctx, name).takeIf { it.exists() }?.let { LiveJson.mapper.readValue<T>(it) }
    }.onFailure { Log.w(TAG, "cannot read $name: $it") }.getOrNull()

    private fun write(ctx: Context, name: String, value: Any) {
        runCatching { LiveJson.mapper.writeValue(file(ctx, name), value) }
            .onFailure { Log.w(TAG, "cannot write $name: $it") }
    }
}
