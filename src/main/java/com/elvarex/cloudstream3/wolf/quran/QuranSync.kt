package com.elvarex.cloudstream3.wolf.quran

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import android.util.Log

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.elvarex.cloudstream3.contentlayer.quran.QURAN_SURAH_COUNT
import com.elvarex.cloudstream3.contentlayer.quran.QuranFavorite
import com.elvarex.cloudstream3.contentlayer.quran.QuranLibrary
import com.elvarex.cloudstream3.contentlayer.quran.QuranLocalState
import com.elvarex.cloudstream3.contentlayer.quran.QuranMode
import com.elvarex.cloudstream3.contentlayer.quran.QuranProgress
import com.elvarex.cloudstream3.contentlayer.quran.QuranSettings
import com.elvarex.cloudstream3.wolf.account.WolfAccount
import com.elvarex.cloudstream3.wolf.platform.WolfApiResult
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformApi
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * The Quran library sync controller. Three cooperating triggers:
 *
 *  • a foreground loop (60 s) that pulls the delta while the activity is
 *    resumed and a Quran section is shown (`attach`);
 *  • a connectivity watcher that syncs when connectivity returns
 *    (`attach`);
 *  • a debounced immediate flush on meaningful state changes and a
 *    ≤1/min export while listening (`requestSync` / `flushSoon` /
 *    `notePlaying`).
 *
 * Every change marks its row dirty before it is exported, a push clears
 * only the watermarks it sent, and pull applies last-writer-wins — an edit
 * made while a push is in flight stays dirty and goes up on the next one.
 */
internal object QuranSync {
    private const val TAG = "QuranSync"

    /** The foreground cadence. */
    private const val LOOP_MS = 60_000L

    /** Export at most once a minute while a recording plays. */
    private const val PUSH_EVERY_MS = 60_000L

    /** Coalesce a burst of position reports into one immediate flush. */
    private const val FLUSH_DEBOUNCE_MS = 1_500L

    /** Default freshness window: skip a pull when one happened this recently. */
    private const val FRESH_PULL_MS = 15_000L

    /** Batch ceiling per push; a larger backlog drains over consecutive syncs. */
    private const val MAX_BATCH = 150

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val lock = Mutex()

    /** Quran UI sections currently on screen; while any is shown the
     *  foreground loop keeps pulling. Each section reports via [sectionShown]. */
    @Volatile
    internal var sectionsShown = 0

    @Volatile
    internal var syncing = false

    @Volatile
    private var lastPushAt = 0L

    @Volatile
    private var lastPullAt = 0L

    /** Arm the foreground loop + connectivity watcher for this activity.
     *  Every trigger checks the signed-in state. */
    fun attach(activity: FragmentActivity) {
        // Coroutines and the callback hold only the application context, not the activity.
        val appContext = activity.applicationContext
        activity.lifecycleScope.launch {
            // The block is cancelled when the activity leaves RESUMED and restarted on resume, so
            // every resume syncs again.
            activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // A freshness of 0 bypasses the recent-pull skip.
                requestSync(appContext, 0) // sync on open
                while (true) {
                    delay(LOOP_MS)
                    // Keep pulling only while a Quran section is actually shown.
                    if (sectionsShown > 0) requestSync(appContext, 0)
                }
            }
        }
        // Connectivity watcher: sync when a network becomes available
        // *after* the initial callback has been seen. One callback backs
        // both the registration and the ON_DESTROY unregister.
        val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
        // The first onAvailable reports the network already up at registration, so only later ones
        // trigger a sync.
        val watcher = object : ConnectivityManager.NetworkCallback() {
            private var seen = false
            override fun onAvailable(network: Network) {
                val before = seen
                seen = true
                if (before) requestSync(appContext)
            }
        }
        // If registration throws, only the foreground loop and the flushes remain.
        runCatching { connectivity?.registerDefaultNetworkCallback(watcher) }
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            // Best-effort flush on background; a lost race leaves the row
            // dirty for the next sync.
            if (event == Lifecycle.Event.ON_STOP) flushSoon(appContext, 0)
            if (event == Lifecycle.Event.ON_DESTROY) {
                // The network callback is only released explicitly, so drop
                // it with the activity.
                runCatching { connectivity?.unregisterNetworkCallback(watcher) }
            }
        })
    }

    /** Count shown Quran sections; becoming visible asks for a fresh pull. */
    fun sectionShown(context: Context, shown: Boolean) {
        // The count never goes below zero, even when more hides than shows are reported.
        sectionsShown = (sectionsShown + (if (shown) 1 else -1)).coerceAtLeast(0)
        if (shown) requestSync(context)
    }

    /**
     * Best-effort background sync from a foreground entry point.
     *
     * [freshMs] skips the request when a pull already happened within that
     * many milliseconds; 0 makes every call sync.
     */
    fun requestSync(context: Context, freshMs: Long = FRESH_PULL_MS) {
        val appContext = context.applicationContext
        // A pass already running makes this return instead of queueing behind the lock.
        if (!WolfAccount.isSignedIn(appContext) || syncing) return
        // A zero lastPullAt means no pull yet, so the freshness check never skips then.
        if (freshMs > 0 && lastPullAt != 0L &&
            SystemClock.elapsedRealtime() - lastPullAt < freshMs) return
        // `lastPullAt` is on the monotonic clock, so wall-clock changes don't affect this check.
        scope.launch {
            // Failures are logged, not thrown; the SupervisorJob keeps one failed pass from
            // cancelling later launches.
            try { syncNow(appContext) } catch (error: Throwable) {
                Log.w(TAG, "sync failed: ${error.message}")
            }
        }
    }

    /** Debounced immediate flush on a meaningful change: coalesce a burst of
     *  position reports into one push. */
    fun flushSoon(context: Context, delayMs: Long = FLUSH_DEBOUNCE_MS) {
        val appContext = context.applicationContext
        if (!WolfAccount.isSignedIn(appContext)) return
        synchronized(this) {
            flushJob?.cancel()
            // Each call cancels the pending flush, so three calls 1 s apart push once, 1.5 s after
            // the last.
            flushJob = scope.launch {
                delay(delayMs)
                // This pushes without pulling and without setting syncing, but still waits on the
                // same mutex as a full pass.
                try { lock.withLock { push(appContext) } } catch (error: Throwable) {
                    Log.w(TAG, "push failed: ${error.message}")
                }
            }
        }
    }

    /**
     * Read and replaced only inside synchronized(this).
     */
    private var flushJob: Job? = null

    /** Export at most once a minute while a recording plays. */
    fun notePlaying(context: Context) {
        val now = SystemClock.elapsedRealtime()
        // With a first call at t=0, calls before t=60 s return here and the next export is at t≥60
        // s.
        if (lastPushAt != 0L && now - lastPushAt < PUSH_EVERY_MS) return
        // The stamp is taken before the push runs, so a failed export still waits out the full
        // minute.
        lastPushAt = now
        flushSoon(context, 0)
    }

    /** Forget the pull cursor and stop account-bound playback after sign-out. */
    fun onAccountCleared(context: Context) {
        // Resetting the cursor and the pull stamp makes the next account pull from the start
        // without a freshness skip.
        QuranStore.resetCursor(context)
        lastPullAt = 0L
        QuranEngine.stopForAccount()
    }

    // --- one sync pass ----------------------------------------------------

    /**
     * One full pass under the lock: push pending changes, and pull the
     * delta only if the push succeeded, so the cursor never moves ahead of
     * rows that were not exported.
     */
    suspend fun syncNow(context: Context) {
        withContext(Dispatchers.IO) {
            // Fail closed when signed out.
            if (!WolfAccount.isSignedIn(context)) return@withContext
            // Serialise the whole pass under one mutex; a second pass waits
            // and then drains whatever arrived while the first was running.
            lock.withLock {
                syncing = true
                try {
                    // The short-circuit order matters: pull runs only when ownership holds and
                    // push returned true, so the cursor never passes rows still waiting to go up.
                    if (QuranStore.ensureOwner(context) && push(context)) pull(context)
                } finally {
                    syncing = false
                }
            }
        }
    }

    /** Export every dirty row, then clear the watermarks. One push carries
     *  listening progress, favourites AND any settings change together. */
    private suspend fun push(context: Context): Boolean {
        // Without a token the push reports failure, so no pull follows.
        val token = WolfAccount.token(context) ?: return false
        if (!QuranStore.ensureOwner(context)) return false
        val snapshot = QuranStore.state(context)
        // Nothing dirty counts as success, so a clean library still pulls.
        if (snapshot.dirtyProgress.isEmpty() && snapshot.dirtyFavorites.isEmpty() &&
            !snapshot.settingsDirty
        ) return true
        // Dirty keys with no matching row are dropped, and anything past MAX_BATCH stays dirty;
        // with 400 dirty rows, three syncs send 150, 150 and 100.
        val progressBatch = snapshot.dirtyProgress
            .mapNotNull { snapshot.progress[it] }.take(MAX_BATCH)
        val favoriteBatch = snapshot.dirtyFavorites
            .mapNotNull { snapshot.favorites[it] }.take(MAX_BATCH)
        val body = JSONObject()
            .put("progress", JSONArray().also { array ->
                progressBatch.forEach { array.put(it.remoteJson()) }
            })
            .put("favorites", JSONArray().also { array ->
                favoriteBatch.forEach { array.put(it.remoteJson()) }
            })
        if (snapshot.settingsDirty) {
            body.put("settings", JSONObject()
                .put("mode", snapshot.settings.mode)
                .put("background", snapshot.settings.background))
            body.put("settingsUpdatedAt", snapshot.settings.updatedAt)
        }
        val answer = when (val result = WolfPlatformApi.jsonPost("/api/v1/quran/push", body, token)) {
            is WolfApiResult.NetworkError -> {
                Log.i(TAG, "push deferred (offline)")
                return false
            }
            is WolfApiResult.Answer -> result
        }
        // Server time is recorded even when the answer is a rejection.
        answer.json.optLong("serverTime").takeIf { it > 0 }
            ?.let { WolfPlatformStore.noteServerTime(context, it) }
        if (!answer.ok) {
            Log.w(TAG, "push rejected ${answer.error}")
            // A refusal from the server may also stop account-bound playback.
            refused(answer.error)
            return false
        }
        // The watermarks passed here are the updatedAt values taken from the snapshot, not the
        // current ones, so an edit made while the request was in flight carries a newer stamp.
        QuranStore.update(context) { current ->
            QuranLibrary.markSent(
                current,
                progressBatch.associate { it.recordingId to it.updatedAt },
                favoriteBatch.associate { it.key to it.updatedAt },
                if (snapshot.settingsDirty) snapshot.settings.updatedAt else null,
            )
        }
        // notePlaying shares this stamp, so any successful push also delays the next playing
        // export by a minute.
        lastPushAt = SystemClock.elapsedRealtime()
        return true
    }

    private fun QuranProgress.remoteJson() = JSONObject()
        .put("recordingId", recordingId)
        .put("reciterId", reciterId)
        .put("surah", surah)
        .put("positionMs", positionMs.coerceAtLeast(0))
        .put("durationMs", durationMs.coerceAtLeast(0))
        .put("mode", mode)
        .put("updatedAt", updatedAt)
        .put("deleted", deleted)

    private fun QuranFavorite.remoteJson() = JSONObject()
        .put("key", key)
        .put("kind", kind)
        .put("reciterId", reciterId)
        .put("recordingId", recordingId ?: JSONObject.NULL)
        .put("surah", surah ?: JSONObject.NULL)
        .put("addedAt", addedAt)
        .put("updatedAt", updatedAt)
        .put("deleted", deleted)

    /** Page the delta until the server says it's caught up, merging each
     *  page last-writer-wins and persisting the cursor with the merge. */
    private suspend fun pull(context: Context) {
        val token = WolfAccount.token(context) ?: return
        var since = QuranStore.state(context).cursor
        while (true) {
            val answer = when (val result = WolfPlatformApi.jsonPost(
                    "/api/v1/quran/pull", JSONObject().put("since", since), token)) {
                is WolfApiResult.NetworkError -> return // offline — local state waits
                is WolfApiResult.Answer -> result
            }
            if (!answer.ok) {
                refused(answer.error)
                return
            }
            answer.json.optLong("serverTime").takeIf { it > 0 }
                ?.let { WolfPlatformStore.noteServerTime(context, it) }
            // A missing cursor keeps the previous one rather than falling to 0, which would
            // refetch everything.
            val next = answer.json.optLong("cursor", since)
            // The cursor is saved in the same update as the merged rows, so neither can be stored
            // without the other.
            QuranStore.update(context) { current ->
                apply(current, answer.json).copy(cursor = next)
            }
            // Stamp only after the merge landed.
            lastPullAt = SystemClock.elapsedRealtime()
            // A missing hasMore reads as false and ends paging.
            if (!answer.json.optBoolean("hasMore")) return
            since = next
        }
    }

    /**
     * Merge one pull page into [start]: invalid rows are skipped, each valid
     * progress row, favourite and the settings go through
     * [QuranLibrary.applyRemote], keeping the state as it was when that
     * returns null.
     */
    internal fun apply(start: QuranLocalState, json: JSONObject): QuranLocalState {
        var state = start
        json.optJSONArray("progress")?.let { array ->
            for (i in 0 until array.length()) {
                val remote = array.optJSONObject(i) ?: continue
                // optInt yields 0 for a missing field, so rows without ids or with a surah outside
                // 1..114 are skipped; an unknown mode falls back to COMPLETE.
                val row = QuranProgress(
                    recordingId = remote.optInt("recordingId").takeIf { it > 0 } ?: continue,
                    reciterId = remote.optInt("reciterId").takeIf { it > 0 } ?: continue,
                    surah = remote.optInt("surah").takeIf { it in 1..QURAN_SURAH_COUNT } ?: continue,
                    positionMs = remote.optLong("positionMs").coerceAtLeast(0),
                    durationMs = remote.optLong("durationMs").coerceAtLeast(0),
                    mode = remote.optString("mode").takeIf { QuranMode.of(it) != null }
                        ?: QuranMode.COMPLETE.key,
                    updatedAt = remote.optLong("updatedAt"),
                )
                // A null from applyRemote keeps the state as it was.
                state = QuranLibrary.applyRemote(state, row,
                    deleted = remote.optBoolean("deleted")) ?: state
            }
        }
        json.optJSONArray("favorites")?.let { array ->
            for (i in 0 until array.length()) {
                val remote = array.optJSONObject(i) ?: continue
                val key = remote.optString("key").takeIf { it.isNotBlank() } ?: continue
                val entry = QuranFavorite(
                    key = key,
                    kind = remote.optString("kind"),
                    reciterId = remote.optInt("reciterId").takeIf { it > 0 } ?: continue,
                    recordingId = if (remote.isNull("recordingId")) null
                    else remote.optInt("recordingId").takeIf { it > 0 },
                    surah = if (remote.isNull("surah")) null
                    else remote.optInt("surah").takeIf { it in 1..QURAN_SURAH_COUNT },
                    addedAt = remote.optLong("addedAt"),
                    updatedAt = remote.optLong("updatedAt"),
                    deleted = remote.optBoolean("deleted"),
                )
                state = QuranLibrary.applyRemote(state, entry) ?: state
            }
        }
        // Settings ride their own keys; a missing settingsUpdatedAt means
        // the server has no settings row yet.
        json.optJSONObject("settings")?.takeIf { !json.isNull("settingsUpdatedAt") }
            ?.let { remote ->
                state = QuranLibrary.applyRemote(state, QuranSettings(
                    mode = remote.optString("mode").takeIf { QuranMode.of(it) != null }
                        ?: state.settings.mode,
                    background = remote.optString("background")
                        .takeIf { QuranBackgrounds.isKnown(it) } ?: state.settings.background,
                    updatedAt = json.optLong("settingsUpdatedAt"),
                )) ?: state
            }
        return state
    }

    private fun refused(error: String?) {
        WolfAccount.noteRefusal(error)
        if (WolfAccount.isRefusal(error)) QuranEngine.stopForAccount()
    }
}
