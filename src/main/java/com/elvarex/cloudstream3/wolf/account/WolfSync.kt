/*
 * Keeps bookmarks, watch progress, up-next pointers and the prayer city of a signed-in account in
 * step with a server through push and pull requests. Local edits come in through the note*
 * methods: favorite and settings changes are pushed at once, while progress is written into a
 * persisted queue keyed by content id and episode key. syncNow is reached from the periodic loop,
 * a network return, backgrounding and debounced flushes; it holds one mutex while it pushes and
 * then pages through pulled deltas from a saved cursor. Pulled entries are mapped to local ids
 * through a persisted identity map. While they are applied, the applying thread is recorded so
 * that the note* calls they trigger do not echo them back.
 */
package com.elvarex.cloudstream3.wolf.account

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import android.util.Log
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ids.ContentIds
import com.elvarex.cloudstream3.contentlayer.ids.LoadKind
import com.elvarex.cloudstream3.contentlayer.ids.WolfContentIdentity
import com.elvarex.cloudstream3.contentlayer.ids.WolfStableIds
import com.elvarex.cloudstream3.contentlayer.model.ContentExternalIds
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.isMovieType
import com.elvarex.cloudstream3.ui.WatchType
import com.elvarex.cloudstream3.ui.animetv.AnimeTvCanonicalIds
import com.elvarex.cloudstream3.ui.animetv.AnimeTvNextUp
import com.elvarex.cloudstream3.ui.animetv.AnimeTvResumeSelector
import com.elvarex.cloudstream3.ui.animetv.WolfTitleRefs
import com.elvarex.cloudstream3.ui.wolf.prayer.WolfPrayerSettings
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.elvarex.cloudstream3.utils.downloader.DownloadObjects
import com.elvarex.cloudstream3.wolf.platform.WolfApiResult
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformApi
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * Syncs bookmarks, watch progress and the prayer city setting of a signed-in account with the
 * Wolf platform. Local changes are queued and pushed; pulls apply what other devices changed.
 */
object WolfSync {
    private const val TAG = "WolfSync"

    /**
     * Set only while syncNow holds the lock; requestSync reads it to skip a new sync instead of
     * waiting behind the lock.
     */
    @Volatile
    private var syncing = false

    /**
     * Held by syncNow and by the pushes launched from noteFavoriteChanged and noteSettings, so the
     * known favorites and the queue are handled by one push or apply at a time.
     */
    internal val lock = Mutex()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and work launched here
     * outlives any activity.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Incremented once for each pull that applied something, so collectors see a new value per
     * applying pull.
     */
    private val _changes = MutableStateFlow(0L)

    /** Ticks whenever a pull applied changes. */
    val changes: StateFlow<Long> = _changes

    /** Interval of the periodic sync while an activity is alive. */
    private const val LOOP_MS = 60_000L
    /**
     * Pending debounce job of flushSoon; it is only read and replaced inside synchronized(this).
     */
    private var flushJob: Job? = null
    /** A pull younger than this makes [requestSync] skip. */
    private const val FRESH_PULL_MS = 15_000L
    /** Quiet time before [flushSoon] pushes. */
    private const val FLUSH_DEBOUNCE_MS = 1_500L
    /** Minimum time between two progress pushes that are not a completion. */
    private const val PUSH_EVERY_MS = 45_000L

    /**
     * The queue is a JSON object mapping "contentId:episodeKey" to a progress entry, so a newer
     * state of the same episode overwrites the older one instead of piling up.
     */
    private const val KEY_QUEUE = "sync_queue"
    private const val KEY_KNOWN_FAVORITES = "sync_known_favorites"
    private const val KEY_SETTINGS_DIRTY = "sync_settings_dirty"
    private const val KEY_IDENTITIES = "sync_identities"
    private const val KEY_CURSOR_STORED_TIME = "sync_cursor_stored_time"
    private const val KEY_NEXT_UP_REPAIRED = "sync_next_up_repaired"
    /**
     * Cap on the identity map; beyond it rememberIdentity evicts from the front of the key order.
     */
    private const val MAX_IDENTITIES = 400

    /** Maximum payload length that provider sources may fill. */
    private const val PAYLOAD_BUDGET = 1900

    /** Lower bound for the duration sent with an up-next entry. */
    private const val NEXT_UP_MIN_DURATION_MS = 60_000L

    // Per-device state, never synced.
    private val completionGate = CompletionGate()
    /**
     * Thread currently applying pulled data, or null; applyingHere compares it by identity.
     */
    @Volatile private var applyingThread: Thread? = null
    /**
     * Time of the last throttled progress push, in the same clock as the now of noteProgress. Its
     * start value of 0 makes the first progress note push.
     */
    @Volatile private var lastPushAttempt = 0L
    /**
     * elapsedRealtime of the last pulled page, or 0 before any pull; requestSync measures
     * freshness from it.
     */
    @Volatile private var lastPull = 0L

    /** Periodic sync, sync on network return and a push when the app goes to the background. */
    fun attach(activity: FragmentActivity) {
        // lifecycleScope is cancelled when the activity is destroyed, which ends this loop; the
        // first sync from it comes only after one full LOOP_MS.
        activity.lifecycleScope.launch {
            while (true) {
                delay(LOOP_MS)
                if (WolfAccount.isSignedIn(activity)) syncNow(activity)
            }
        }

        // The callback is registered through the application context but is tied to the activity
        // lifecycle by the observer below.
        activity.applicationContext.let { context ->
            val cm = context.getSystemService(ConnectivityManager::class.java)
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Runs on a ConnectivityManager thread; requestSync only launches onto scope,
                    // and its freshness check drops reconnects that come soon after a pull.
                    if (WolfAccount.isSignedIn(activity)) requestSync(context)
                }
            }
            // Any exception from registration is swallowed, leaving only the periodic loop and the
            // lifecycle pushes.
            runCatching { cm?.registerDefaultNetworkCallback(callback) }
            activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                // Push pending changes when the app goes to the background.
                if (event == Lifecycle.Event.ON_STOP && WolfAccount.isSignedIn(activity)) {
                    // Launched on the object's scope rather than lifecycleScope, so the push is
                    // not cancelled when the activity goes on to be destroyed.
                    scope.launch { flush(context) }
                }
                if (event == Lifecycle.Event.ON_DESTROY) {
                    // Unregister so the callback does not outlive the activity.
                    runCatching { cm?.unregisterNetworkCallback(callback) }
                }
            })
        }
    }

    /** Syncs now unless a sync is running or a pull finished less than [freshMs] ago. */
    fun requestSync(context: Context, freshMs: Long = FRESH_PULL_MS) {
        val appContext = context.applicationContext
        // A sync that is already running pushes the queue and pulls anyway, so a second one is not
        // started.
        if (!WolfAccount.isSignedIn(appContext) || syncing) return
        val last = lastPull
        // With the default 15000, a pull at elapsedRealtime 100000 makes calls before 115000
        // return here; lastPull of 0 means no pull yet, so the call goes through.
        if (last != 0L && SystemClock.elapsedRealtime() - last < freshMs) return
        scope.launch { syncNow(appContext) }
    }

    /** Pushes pending changes after a short quiet time; a new call restarts the wait. */
    fun flushSoon() {
        // Without an application context there is no preference store to read the queue from, so
        // the call is dropped.
        val context = CloudStreamApp.context ?: return
        if (!WolfAccount.isSignedIn(context)) return
        // Guards flushJob against concurrent callers. Example: calls at 0 ms and at 1000 ms cancel
        // the first wait, so a single flush runs at about 2500 ms.
        synchronized(this) {
            flushJob?.cancel()
            flushJob = scope.launch {
                delay(FLUSH_DEBOUNCE_MS)
                flush(context)
            }
        }
    }

    /** Remembers the stable identity and aliases next to the local ids. */
    @Throws(IOException::class)
    fun rememberIdentity(parentId: Int, seriesId: Int, content: UnifiedContent) {
        val context = CloudStreamApp.context ?: return
        // The local parent and series ids are passed as aliases; identityFor later finds this
        // entry from a bare local id through them.
        val identity = WolfStableIds.of(
            content.externalIds,
            content.id,
            listOf("wolf:local:$parentId", "wolf:local:$seriesId"),
        )
        val map = identities(context)
        val entry = JSONObject()
            .put("c", identity.contentId)
            .put("a", JSONArray(identity.aliases))
            .put("p", parentId)
            .put("s", seriesId)
        // An unchanged entry returns here without rewriting preferences.
        if (map.optJSONObject(identity.contentId)?.toString() == entry.toString()) return
        // Removing before putting moves the key to the end of the insertion order that Android's
        // JSONObject keeps, so recently remembered content survives the trimming below, which
        // drops the first key each round.
        map.remove(identity.contentId)
        map.put(identity.contentId, entry)
        // The oldest entries go first.
        while (map.length() > MAX_IDENTITIES) {
            map.remove(map.keys().next() as String)
        }
        // The whole map is serialized on every change, and every lookup parses it in full again.
        WolfPlatformStore.prefs(context).edit { putString(KEY_IDENTITIES, map.toString()) }
    }

    /** A bookmark was added or removed: push the favorite delta. */
    fun noteFavoriteChanged() {
        val context = CloudStreamApp.context ?: return
        // applyingHere keeps bookmark writes made while pulled favorites are applied from being
        // pushed straight back.
        if (!WolfAccount.isSignedIn(context) || applyingHere()) return
        // pushChanges finds the change itself by diffing bookmarks against the known set; the lock
        // keeps it from running alongside a sync.
        scope.launch { lock.withLock { pushChanges(context) } }
    }

    /** A setting just changed: mark it dirty and push now. */
    fun noteSettings() {
        val context = CloudStreamApp.context ?: return
        if (!WolfAccount.isSignedIn(context) || applyingHere()) return
        // The flag is written before the push, so a failed or offline push leaves it set for the
        // next sync.
        WolfPlatformStore.prefs(context).edit { putBoolean(KEY_SETTINGS_DIRTY, true) }
        scope.launch { lock.withLock { pushChanges(context) } }
    }

    /**
     * The watch state just changed on this device: queue it and push when the episode became
     * completed or the last push attempt is old enough.
     */
    fun noteProgress(
        parentId: Int?,
        episodeId: Int?,
        season: Int?,
        episode: Int?,
        position: Long,
        duration: Long,
        title: String?,
        apiName: String?,
        url: String?,
        poster: String?,
        type: TvType?,
    ) {
        val context = CloudStreamApp.context ?: return
        if (!WolfAccount.isSignedIn(context) || applyingHere()) return
        // Without a duration or a parent the entry can be neither keyed nor turned into progress,
        // so it is not queued.
        if (duration <= 0 || parentId == null) return

        // Missing details come from the cached resume header of the parent.
        val header = resumeHeader(parentId)
        // Explicit arguments win; the header only fills in nulls.
        val contentName = title ?: header?.name
        val apiName = apiName ?: header?.apiName
        val type = type ?: header?.type

        // The content id does not depend on the movie or series decision below, so it is resolved
        // first.
        val identity = identityFor(context, parentId, contentName, apiName)

        // Either condition is enough: a TvSeries with season and episode both null still counts as
        // a movie here.
        val isMovie = (type != null && type.isMovieType()) ||
            (episode == null && season == null)
        // duration is already known to be positive, so the fraction is finite.
        val completed = AnimeTvResumeSelector.isCompleted(position.toFloat() / duration)
        val episodeKey = WolfStableIds.episodeKey(season, episode, isMovie)

        // The server-corrected clock is preferred so that updatedAt values compare across devices;
        // the wall clock is the fallback.
        val now = WolfPlatformStore.trustedNow(context) ?: System.currentTimeMillis()
        val payload = JSONObject()
            .put("title", contentName).put("apiName", apiName)
            .put("url", url ?: header?.url)
            .put("poster", poster ?: header?.poster)
            .put("localParentId", parentId).put("localEpisodeId", episodeId)
            .put("type", type?.name)
        // A completed finale marks the end of the series.
        if (completed && !isMovie && AnimeTvNextUp.isFinale(parentId, episodeId)) {
            payload.put("seriesEnd", true)
        }
        // Adds uid, kind and sources only when the url restores a card with at least two providers
        // that fit the budget.
        putSources(payload)

        val entry = JSONObject()
            .put("contentId", identity.contentId)
            .put("aliases", JSONArray(identity.aliases))
            .put("episodeKey", episodeKey)
            .put("season", season).put("episode", episode)
            .put("positionMs", position).put("durationMs", duration)
            .put("completed", completed)
            .put("contentType", type?.name)
            .put("updatedAt", now)
            .put("payload", payload)

        // The read-modify-write of the queue shares this monitor with noteNextUp and
        // dropFromQueue, so concurrent writers do not lose each other's entries.
        synchronized(this) {
            val json = queue(context)
            // A later note of the same episode uses the same key and replaces the earlier one, so
            // only the latest position is pushed.
            json.put("${identity.contentId}:$episodeKey", entry)
            WolfPlatformStore.prefs(context).edit { putString(KEY_QUEUE, json.toString()) }
        }
        // Push right away on the transition to completed, otherwise at most every PUSH_EVERY_MS.
        val cross = completionGate.becameCompleted("${identity.contentId}:$episodeKey", completed)
        // Example: with a push attempt at now 100000, a note at 130000 is only queued and one at
        // 145000 pushes; a note that crosses into completed pushes regardless of the interval.
        if (cross || now - lastPushAttempt >= PUSH_EVERY_MS) {
            lastPushAttempt = now
            scope.launch { flush(context) }
        }
    }

    /** Queues the up-next episode this device just set and pushes it. */
    fun noteNextUp(parentId: Int, nextUp: DataStoreHelper.NextUp, durationHint: Long) {
        val context = CloudStreamApp.context ?: return
        if (!WolfAccount.isSignedIn(context) || applyingHere()) return

        val header = resumeHeader(parentId)
        // Only cached header fields feed the identity; with no header the identity falls back to
        // the local alias.
        val identity = identityFor(context, parentId, header?.name, header?.apiName)
        // An up-next entry is always an episode, never the movie key.
        val episodeKey = WolfStableIds.episodeKey(nextUp.season, nextUp.episode, false)

        // The nextUp flag, together with position zero and completed false, is how applyProgress
        // tells an up-next pointer apart from watch progress.
        val payload = JSONObject()
            .put("title", header?.name)
            .put("apiName", header?.apiName)
            .put("url", header?.url)
            .put("poster", header?.poster)
            .put("localParentId", parentId)
            .put("localEpisodeId", nextUp.episodeId)
            .put("type", header?.type?.name)
            .put("nextUp", true)
        // Sources are added exactly as for progress entries.
        putSources(payload)

        // Nothing has been watched yet: position zero, with at least a minimum duration.
        val entry = JSONObject()
            .put("contentId", identity.contentId)
            .put("aliases", JSONArray(identity.aliases))
            .put("episodeKey", episodeKey)
            .put("season", nextUp.season)
            .put("episode", nextUp.episode)
            .put("positionMs", 0L)
            .put("durationMs", durationHint.coerceAtLeast(NEXT_UP_MIN_DURATION_MS))
            .put("completed", false)
            .put("contentType", header?.type?.name)
            .put("updatedAt", nextUp.updatedAt)
            .put("payload", payload)

        // The duration is raised to at least 60000 because applyProgress skips entries whose
        // durationMs is zero or less; a durationHint of 0 is sent as 60000. The entry shares the
        // queue's key space, so it replaces a queued state of the same episode.
        synchronized(this) {
            val json = queue(context)
            json.put("${identity.contentId}:$episodeKey", entry)
            WolfPlatformStore.prefs(context).edit { putString(KEY_QUEUE, json.toString()) }
        }
        // Unlike progress notes, up-next changes are pushed without throttling.
        scope.launch { flush(context) }
    }

    /** True only on the thread that is applying pulled data. */
    private fun applyingHere(): Boolean = applyingThread === Thread.currentThread()

    /**
     * On a device that is not yet imported, this runs the pull-then-snapshot path of syncLocked.
     */
    suspend fun onSignedIn(context: Context) {
        syncNow(context)
    }

    /**
     * flush does a full push and pull like syncNow; it only adds the sign-in check.
     */
    suspend fun flush(context: Context) {
        if (!WolfAccount.isSignedIn(context)) return
        syncNow(context)
    }

    /** Clears the pending queue, the known favorites and the dirty settings flag. */
    fun reset(context: Context) {
        // The identity map under KEY_IDENTITIES is left in place. With the known favorites
        // cleared, a later pushChanges treats every local bookmark as added.
        WolfPlatformStore.prefs(context).edit {
            remove(KEY_QUEUE)
            remove(KEY_KNOWN_FAVORITES)
            remove(KEY_SETTINGS_DIRTY)
        }
    }

    /**
     * Callers wait for the lock instead of skipping. Errors inside the sync are logged rather than
     * thrown, and the syncing flag is cleared in every case.
     */
    suspend fun syncNow(context: Context) {
        withContext(Dispatchers.IO) {
            lock.withLock {
                syncing = true
                try {
                    runCatching { syncLocked(context) }
                        .onFailure { Log.w(TAG, "sync failed", it) }
                } finally {
                    syncing = false
                }
            }
        }
    }

    /**
     * Runs with lock held, from syncNow only.
     */
    private suspend fun syncLocked(context: Context) {
        val prefs = WolfPlatformStore.prefs(context)
        // One-time cursor resets force a full pull.
        if (!prefs.getBoolean(KEY_CURSOR_STORED_TIME, false)) {
            // Each of the two flags resets the cursor once, so the next pull asks for everything
            // since 0.
            WolfPlatformStore.saveSyncCursor(context, 0)
            prefs.edit { putBoolean(KEY_CURSOR_STORED_TIME, true) }
        }
        if (!prefs.getBoolean(KEY_NEXT_UP_REPAIRED, false)) {
            WolfPlatformStore.saveSyncCursor(context, 0)
            prefs.edit { putBoolean(KEY_NEXT_UP_REPAIRED, true) }
        }
        // After import the order is push, then pull, so local edits reach the server before its
        // deltas come back and are compared by updatedAt.
        if (WolfPlatformStore.syncImported(context)) {
            pushChanges(context)
            pull(context)
        } else {
            pull(context)        // first see what the account already has, then import
            // Only an accepted snapshot marks the import; otherwise the next sync takes this path
            // again and sends the full snapshot anew.
            if (pushLocalSnapshot(context)) {
                WolfPlatformStore.markSyncImported(context)
                // Seeds the known set so later pushChanges sees only real additions and removals,
                // not every bookmark.
                saveKnownFavorites(context, localFavorites().keys)
            }
        }
    }

    /**
     * Bookmarks without an id are dropped; for a duplicate id, toMap keeps the last one.
     */
    private fun localFavorites(): Map<Int, DataStoreHelper.BookmarkedData> =
        DataStoreHelper.allBookmarkedData.mapNotNull { b -> b.id?.let { it to b } }.toMap()

    private fun favoriteItem(
        context: Context,
        b: DataStoreHelper.BookmarkedData,
        updatedAt: Long,
    ): JSONObject {
        // A missing id maps to 0, which gives the alias wolf:local:0.
        val id = b.id ?: 0
        val identity = identityFor(context, id, b.name, b.apiName)
        return JSONObject()
            .put("contentId", identity.contentId)
            .put("aliases", JSONArray(identity.aliases))
            .put("addedAt", b.bookmarkedTime)
            .put("updatedAt", updatedAt)
            .put("payload", bookmarkPayload(b))
    }

    /**
     * First import of everything this device has: favorites, resume states, queued progress and
     * settings. Returns whether the push was accepted.
     */
    private suspend fun pushLocalSnapshot(context: Context): Boolean {
        // Without a token the import counts as not accepted, and the next sync tries again.
        val token = WolfAccount.token(context) ?: return false
        val now = WolfPlatformStore.trustedNow(context) ?: System.currentTimeMillis()
        val favorites = JSONArray()
        localFavorites().values.forEach { b ->
            // Stored timestamps outside 1..now count as unknown.
            val ts = b.latestUpdatedTime.takeIf { it in 1..now } ?: now
            // Example: a latestUpdatedTime of 0, or one later than now, is sent as now.
            favorites.put(favoriteItem(context, b, ts))
        }

        // Read once, so the snapshot holds this copy; dropFromQueue later removes only keys of
        // this copy.
        val queued = queue(context)
        val progress = JSONArray()
        // Each resume state contributes only its last watched episode, and only when that episode
        // has a view position with a positive duration.
        for (id in DataStoreHelper.allResumeStateIds ?: listOf()) {
            val lastWatched = DataStoreHelper.getLastWatched(id) ?: continue
            val view = DataStoreHelper.getViewPos(lastWatched.episodeId) ?: continue
            if (view.duration <= 0) continue
            val bookmark = DataStoreHelper.getBookmarkedData(id)
            val header = resumeHeader(id)
            // Bookmark fields take precedence over the cached header.
            val name = bookmark?.name ?: header?.name
            val apiName = bookmark?.apiName ?: header?.apiName
            val type = bookmark?.type ?: header?.type
            val identity = identityFor(context, id, name, apiName)
            val isMovie = (type != null && type.isMovieType()) ||
                (lastWatched.episode == null && lastWatched.season == null)
            val episodeKey = WolfStableIds.episodeKey(
                lastWatched.season, lastWatched.episode, isMovie,
            )
            // Queued entries are sent below as they are.
            if (queued.has("${identity.contentId}:$episodeKey")) continue
            // Same 1..now clamp as for favorites.
            val vpUpdated = DataStoreHelper.getViewPosUpdatedAt(lastWatched.episodeId)
                .takeIf { it in 1..now } ?: now
            val payload = JSONObject()
                .put("title", name).put("apiName", apiName)
                .put("url", bookmark?.url ?: header?.url)
                .put("poster", bookmark?.posterUrl ?: header?.poster)
                .put("localParentId", id).put("localEpisodeId", lastWatched.episodeId)
                .put("type", type?.name)
            putSources(payload)
            progress.put(JSONObject()
                .put("contentId", identity.contentId)
                .put("aliases", JSONArray(identity.aliases))
                .put("episodeKey", episodeKey)
                .put("season", lastWatched.season)
                .put("episode", lastWatched.episode)
                .put("positionMs", view.position)
                .put("durationMs", view.duration)
                .put("completed", AnimeTvResumeSelector.isCompleted(AnimeTvResumeSelector.progressOf(view)))
                .put("contentType", type?.name)
                .put("updatedAt", vpUpdated)
                .put("payload", payload))
        }
        // Queued entries are sent unchanged, and their newer state stands in for the resume states
        // skipped above.
        for (entryKey in queued.keys()) {
            queued.optJSONObject(entryKey)?.let { progress.put(it) }
        }

        // The snapshot always carries the settings, stamped with now.
        val body = JSONObject()
            .put("favorites", favorites)
            .put("progress", progress)
            .put("settings", settingsJson(context))
            .put("settingsUpdatedAt", now)
        if (!pushBody(context, token, body)) return false
        // Removes only those sent entries whose updatedAt is still the one in the queue.
        dropFromQueue(context, queued)
        WolfPlatformStore.prefs(context).edit { remove(KEY_SETTINGS_DIRTY) }
        return true
    }

    /** Pushes favorites added or removed since the last push, the queued progress and dirty settings. */
    internal suspend fun pushChanges(context: Context) {
        // Without a token nothing is pushed, and the queue and dirty flag stay as they are.
        val token = WolfAccount.token(context) ?: return
        val now = WolfPlatformStore.trustedNow(context) ?: System.currentTimeMillis()
        val local = localFavorites()
        // Example: known {1, 2} and local {2, 3} push 3 as an added favorite with its payload, and
        // 1 as deleted with only its identity.
        val known = knownFavorites(context)

        val favorites = JSONArray()
        (local.keys - known).forEach { id -> favorites.put(favoriteItem(context, local.getValue(id), now)) }
        (known - local.keys).forEach { id ->
            val identity = identityFor(context, id, null, null)
            // A removed bookmark has no data left, so identityFor gets only the id and relies on
            // the identity map or the wolf:local alias.
            favorites.put(JSONObject()
                .put("contentId", identity.contentId)
                .put("aliases", JSONArray(identity.aliases))
                .put("deleted", true)
                .put("updatedAt", now))
        }

        // The whole queue is sent on every push, not only what changed since the last one.
        val queued = queue(context)
        val progress = JSONArray()
        for (entryKey in queued.keys()) {
            queued.optJSONObject(entryKey)?.let { progress.put(it) }
        }

        // Settings ride along only when they are dirty.
        val settingsDirty = WolfPlatformStore.prefs(context)
            .getBoolean(KEY_SETTINGS_DIRTY, false)
        // With nothing to send, no request is made.
        if (favorites.length() == 0 && progress.length() == 0 && !settingsDirty) return

        val body = JSONObject().put("favorites", favorites).put("progress", progress)
        if (settingsDirty) {
            body.put("settings", settingsJson(context)).put("settingsUpdatedAt", now)
        }
        // When the push is refused or offline, nothing below runs, so the same delta is computed
        // again next time.
        if (!pushBody(context, token, body)) return

        // After an accepted push the known set is exactly the local bookmarks, which is the
        // baseline for the next diff.
        saveKnownFavorites(context, local.keys)
        dropFromQueue(context, queued)
        if (settingsDirty) {
            WolfPlatformStore.prefs(context).edit { remove(KEY_SETTINGS_DIRTY) }
        }
    }

    /** Sends one push; false when offline or rejected, so pending entries stay queued. */
    private suspend fun pushBody(context: Context, token: String, body: JSONObject): Boolean {
        // serverTime is recorded from any answer, accepted or not, and feeds the trustedNow used
        // for timestamps.
        return when (val result = WolfPlatformApi.jsonPost("/api/v1/sync/push", body, token)) {
            is WolfApiResult.NetworkError -> {
                Log.i(TAG, "push deferred (offline)")
                false
            }
            is WolfApiResult.Answer -> {
                result.json.optLong("serverTime").takeIf { it > 0 }
                    ?.let { WolfPlatformStore.noteServerTime(context, it) }
                // noteRefusal is given the error of a rejected push.
                if (!result.ok) {
                    Log.w(TAG, "push rejected ${result.error}")
                    WolfAccount.noteRefusal(result.error)
                }
                result.ok
            }
        }
    }

    /** Pulls deltas until `hasMore` turns false and applies them. */
    private suspend fun pull(context: Context) {
        // Set when any page applied something, and reported once in the finally, even after an
        // early return.
        var changed = false
        try {
        val token = WolfAccount.token(context) ?: return
        // The cursor is saved after every page, so an interrupted pull resumes after the last
        // applied page.
        var cursor = WolfPlatformStore.syncCursor(context)
        while (true) {
            val answer = WolfPlatformApi.jsonPost(
                "/api/v1/sync/pull",
                JSONObject().put("since", cursor),
                token,
            )
            // These early returns leave the saved cursor at the last applied page.
            val ok = answer as? WolfApiResult.Answer ?: return        // offline: the next cycle decides
            if (!ok.ok) {
                WolfAccount.noteRefusal(ok.error)
                return
            }
            val json = ok.json
            json.optLong("serverTime").takeIf { it > 0 }
                ?.let { WolfPlatformStore.noteServerTime(context, it) }

            // While this thread is set, note* calls on it return early. Local writes
            // made while applying pulled data are therefore not queued and pushed back.
            applyingThread = Thread.currentThread()
            // The apply functions are plain, non-suspending calls, so the thread recorded above
            // stays the executing thread for the whole try.
            try {
                if (applyFavorites(context, json.optJSONArray("favorites"))) changed = true
                if (applyProgress(context, json.optJSONArray("progress"))) changed = true
                if (applySettings(context, json)) changed = true
            } finally {
                applyingThread = null
            }

            // A page without a cursor keeps the previous one.
            cursor = json.optLong("cursor", cursor)
            WolfPlatformStore.saveSyncCursor(context, cursor)
            val hasMore = json.optBoolean("hasMore")
            // Stamped per page, so requestSync sees a fresh pull even while more pages follow.
            lastPull = SystemClock.elapsedRealtime()
            if (!hasMore) break
        }

        } finally {
            // Whatever did land is reported, also when a later page failed.
            if (changed) {
                Log.i(TAG, "pull applied changes")
                // Collectors of changes see one tick per pull, not one per page.
                _changes.value += 1
            }
        }
    }

    // --- Applying pulled data --------------------------------------------------------

    private fun applyFavorites(context: Context, favorites: JSONArray?): Boolean {
        favorites ?: return false
        // The known set is updated alongside, so pulled additions are not pushed back as new and
        // pulled deletions are not pushed back as removals.
        val known = knownFavorites(context).toMutableSet()
        var applied = false
        for (i in 0 until favorites.length()) {
            val entry = favorites.optJSONObject(i) ?: continue
            val contentId = entry.optString("contentId")
            val payload = entry.optJSONObject("payload") ?: JSONObject()
            // The local id is the parent id from the identity map, then the pusher's localId, then
            // the hash of the content id; zero counts as absent at each step.
            val id = lookupAny(context, contentId, entry.optJSONArray("aliases"))
                ?.optInt("p")?.takeIf { it != 0 }
                ?: payload.optInt("localId").takeIf { it != 0 }
                ?: contentId.hashCode()
            val updatedAt = entry.optLong("updatedAt")
            if (entry.optBoolean("deleted")) {
                known.remove(id)
                // Only a bookmark that exists here is deleted and counts as a change.
                if (DataStoreHelper.getBookmarkedData(id) != null) {
                    DataStoreHelper.deleteBookmarkedData(id)
                    // Bookmark and watch state go together.
                    DataStoreHelper.setResultWatchState(id, WatchType.NONE.internalId)
                    applied = true
                }
            } else {
                known.add(id)
                // Sources are remembered even when the local bookmark already exists.
                rememberSources(payload)
                // An existing local bookmark is kept as it is.
                if (DataStoreHelper.getBookmarkedData(id) == null) {
                    // The watch state is set before the bookmark data.
                    DataStoreHelper.setResultWatchState(id, WatchType.PLANTOWATCH.internalId)
                    DataStoreHelper.setBookmarkedData(id, DataStoreHelper.BookmarkedData(
                        bookmarkedTime = entry.optLong("addedAt").takeIf { it > 0 } ?: updatedAt,
                        latestUpdatedTime = updatedAt,
                        id = id,
                        name = payload.optString("name").ifBlank { payload.optString("title") },
                        url = payload.optString("url"),
                        apiName = payload.optString("apiName"),
                        type = payload.optString("type").tvTypeOrNull(),
                        posterUrl = payload.optString("posterUrl").ifBlank { payload.optString("poster") }.ifBlank { null },
                        year = payload.optInt("year").takeIf { it > 0 },
                        plot = payload.optString("plot").ifBlank { null },
                    ))
                    applied = true
                }
            }
        }
        // Saved even when nothing was applied, since deletions of bookmarks that are missing here
        // still shrink the set.
        saveKnownFavorites(context, known)
        return applied
    }

    private fun applyProgress(context: Context, progress: JSONArray?): Boolean {
        progress ?: return false
        // Oldest first; at the same time a completion applies before a position.
        val ordered = (0 until progress.length()).mapNotNull { progress.optJSONObject(it) }
            .sortedWith(compareBy({ it.optLong("updatedAt") }, { if (it.optBoolean("completed")) 0 else 1 }))
        var applied = false
        for (entry in ordered) {
            // A deleted progress entry is ignored and removes no local state.
            if (entry.optBoolean("deleted")) continue
            val payload = entry.optJSONObject("payload") ?: JSONObject()
            rememberSources(payload)
            // The payload type comes first, then the entry's contentType; blank or unknown names
            // give null.
            val type = payload.optString("type").tvTypeOrNull()
                ?: entry.optString("contentType").tvTypeOrNull()
            // isNull tells an absent or null season apart from season 0.
            val season = if (entry.isNull("season")) null else entry.optInt("season")
            val episode = if (entry.isNull("episode")) null else entry.optInt("episode")
            // An episode key equal to "movie" selects the movie id below.
            val pushedMovie = entry.optString("episodeKey") == "movie"
            val pushedParent = payload.optInt("localParentId").takeIf { it != 0 }
            val aliasParent = lookupAny(context, entry.optString("contentId"), entry.optJSONArray("aliases"))
                ?.optInt("s")?.takeIf { it != 0 }
            // Unlike favorites, this uses the series id s from the identity map, then the pusher's
            // localParentId, then the hash of the content id.
            val localParentId = aliasParent ?: pushedParent ?: entry.optString("contentId").hashCode()
            // The pushing device's episode id is only reused when it resolves to the same parent here.
            val localEpisodeId = payload.optInt("localEpisodeId").takeIf { it != 0 && pushedParent != null && localParentId == pushedParent }
                ?: when {
                    // When the pusher's episode id cannot be reused, it is rebuilt from the local
                    // parent: the movie id, or an episode id from the episode (default 1) and the
                    // season.
                    pushedMovie -> ContentIds.movieId(localParentId)
                    // OVAs and untyped entries are numbered like anime
                    type == TvType.Anime || type == TvType.OVA || type == null ->
                        ContentIds.episodeId(LoadKind.Anime, localParentId, episode ?: 1, season)
                    else -> ContentIds.episodeId(LoadKind.TvSeries, localParentId, episode ?: 1, season)
                }
            val positionMs = entry.optLong("positionMs")
            val durationMs = entry.optLong("durationMs")
            // Entries without a positive duration are skipped; up-next entries always carry at
            // least 60000.
            if (durationMs <= 0) continue
            val completed = entry.optBoolean("completed")

            // Looked up once; ensureHeader uses it as the fallback for blank payload fields.
            val bookmark = DataStoreHelper.getBookmarkedData(localParentId)
            // Makes sure the resume header exists, from the payload or the local bookmark.
            val ensureHeader: () -> Unit = {
                val headerApiName = payload.optString("apiName").ifBlank { bookmark?.apiName ?: "" }
                val headerUrl = payload.optString("url").ifBlank { bookmark?.url ?: "" }
                val headerName = payload.optString("title").ifBlank { payload.optString("name") }
                    .ifBlank { bookmark?.name ?: "" }
                val headerPoster = payload.optString("poster").ifBlank { bookmark?.posterUrl ?: "" }
                    .ifBlank { null }
                AnimeTvCanonicalIds.ensureResumeHeader(
                    localParentId, headerApiName, headerUrl, headerName, headerPoster,
                    type ?: bookmark?.type ?: TvType.Anime,
                )
            }
            // pushedAt is the pusher's updatedAt; below, local state wins wherever its own
            // timestamp is not older.
            val pushedAt = entry.optLong("updatedAt")
            val lastWatched = DataStoreHelper.getLastWatched(localParentId)

            // An up-next entry never writes a view position; it only moves the next-up pointer.
            if (payload.optBoolean("nextUp") && !completed && positionMs == 0L) {
                val nextUp = DataStoreHelper.getNextUp(localParentId)
                // True when the local last watched episode is already finished, so that pointer no
                // longer blocks a pulled up-next.
                val pastMoved = lastWatched?.episodeId?.let { isFinished(it) } == true
                val reason = when {
                    // known: the same pointer is already here and is not older.
                    nextUp != null && nextUp.episodeId == localEpisodeId && nextUp.updatedAt >= pushedAt -> "known"
                    // finished: the episode is already watched here, so pointing at it again would
                    // step back.
                    isFinished(localEpisodeId) -> "finished"
                    // When the target's view position was updated at or after pushedAt, it has
                    // been played here since, and the outcome is played.
                    DataStoreHelper.getViewPosUpdatedAt(localEpisodeId) < pushedAt -> {
                        // A newer local pointer to another, unfinished episode wins.
                        if (lastWatched != null && lastWatched.episodeId != localEpisodeId &&
                            lastWatched.updateTime > pushedAt && !pastMoved
                        ) {
                            "newer-pointer"
                        } else {
                            AnimeTvNextUp.apply(
                                localParentId,
                                DataStoreHelper.NextUp(localEpisodeId, episode, season, null, pushedAt),
                            )
                            ensureHeader()
                            applied = true
                            "applied"
                        }
                    }
                    else -> "played"
                }
                // Every up-next entry is logged with its outcome and never falls through to the
                // progress path.
                Log.i(TAG, "next up ${entry.optString("episodeKey")} series=$localParentId $reason")
                continue
            }

            val existing = DataStoreHelper.getViewPos(localEpisodeId)
            // Applies only when the local position is older than the pushed one and differs from
            // it. Example: local time 500, pushed time 800, same position and duration, so nothing
            // is written.
            if (DataStoreHelper.getViewPosUpdatedAt(localEpisodeId) < pushedAt &&
                (existing == null || existing.position != positionMs || existing.duration != durationMs)
            ) {
                // setViewPosAt is given pushedAt as the time of this write.
                DataStoreHelper.setViewPosAt(localEpisodeId, positionMs, durationMs, pushedAt)
                if (!completed) {
                    // A newer local pointer to another episode is kept.
                    if (lastWatched == null || lastWatched.episodeId == localEpisodeId ||
                        lastWatched.updateTime <= pushedAt
                    ) {
                        DataStoreHelper.setLastWatched(localParentId, localEpisodeId, episode, season, false, pushedAt)
                    }
                    ensureHeader()
                } else if (lastWatched != null) {
                    // A completed episode that is the local pointer clears the pointer.
                    if (lastWatched.episodeId == localEpisodeId) {
                        DataStoreHelper.removeLastWatched(localParentId)
                    } else if (payload.optBoolean("seriesEnd") && lastWatched.updateTime <= pushedAt) {
                        // seriesEnd lets the finale's completion end the series here, unless a
                        // newer local pointer points at another episode.
                        AnimeTvNextUp.applySeriesEnd(localParentId)
                    }
                } else {
                    DataStoreHelper.removeLastWatched(localParentId)
                }
                applied = true
                continue
            }
            // Entries that were not applied still get a header when this parent has a resume
            // pointer but no cached header.
            if (!completed && resumeHeader(localParentId) == null && lastWatched != null) {
                ensureHeader()
            }
        }
        return applied
    }

    private fun applySettings(context: Context, json: JSONObject): Boolean {
        // The only synced setting: the prayer city.
        val settings = json.optJSONObject("settings") ?: return false
        val cityId = settings.optString("prayerCity").takeIf { it.isNotBlank() } ?: return false
        // An unchanged city returns false, so no change tick is counted.
        if (cityId == WolfPrayerSettings.getCityId(context)) return false
        WolfPrayerSettings.setCityId(context, cityId, true)
        return true
    }

    /**
     * Mirrors applySettings: the prayer city is the only synced setting.
     */
    private fun settingsJson(context: Context): JSONObject =
        JSONObject().put("prayerCity", WolfPrayerSettings.getCityId(context))

    // --- Pending progress queue ------------------------------------------------------

    private fun queue(context: Context): JSONObject {
        val raw = WolfPlatformStore.prefs(context).getString(KEY_QUEUE, null)
        // A missing or unparseable stored queue reads as empty, and the next write then replaces
        // it.
        return raw?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
    }

    private fun dropFromQueue(context: Context, sent: JSONObject) {
        synchronized(this) {
            val json = queue(context)
            // Iterates the keys of sent, the copy that was pushed.
            val keys = sent.keys()
            while (keys.hasNext()) {
                val entryKey = keys.next()
                // Only what has been confirmed leaves; a newer replacement in between stays.
                if (json.optJSONObject(entryKey)?.optLong("updatedAt") ==
                    sent.optJSONObject(entryKey)?.optLong("updatedAt")
                ) {
                    json.remove(entryKey)
                }
            }
            // An empty queue removes the key instead of storing an empty object.
            WolfPlatformStore.prefs(context).edit {
                if (json.length() == 0) remove(KEY_QUEUE) else putString(KEY_QUEUE, json.toString())
            }
        }
    }

    // --- Favorites known to the server, to detect local removals ---------------------

    private fun knownFavorites(context: Context): Set<Int> =
        WolfPlatformStore.prefs(context).getString(KEY_KNOWN_FAVORITES, null)
            ?.split(',')?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()

    /**
     * Stored as comma-joined ints; knownFavorites drops parts that do not parse, so a blank stored
     * value reads as an empty set.
     */
    private fun saveKnownFavorites(context: Context, ids: Set<Int>) {
        WolfPlatformStore.prefs(context).edit { putString(KEY_KNOWN_FAVORITES, ids.joinToString(",")) }
    }

    // --- Identity map, content_id ↔ local ids + aliases ----------------------------

    private fun identities(context: Context): JSONObject {
        // Same parse-or-empty rule as queue.
        val raw = WolfPlatformStore.prefs(context).getString(KEY_IDENTITIES, null)
        return raw?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
    }

    /**
     * A blank id returns null before the map is parsed.
     */
    private fun lookup(context: Context, contentId: String): JSONObject? {
        if (contentId.isBlank()) return null
        val map = identities(context)
        map.optJSONObject(contentId)?.let { return it }
        // Falls back to a linear scan of every entry's aliases, after parsing the map again from
        // preferences.
        val keys = map.keys()
        while (keys.hasNext()) {
            val entry = map.optJSONObject(keys.next()) ?: continue
            val aliases = entry.optJSONArray("a") ?: continue
            for (i in 0 until aliases.length()) {
                if (aliases.optString(i) == contentId) return entry
            }
        }
        return null
    }

    /** Looks up the content id first, then each of the aliases. */
    private fun lookupAny(context: Context, contentId: String, aliases: JSONArray?): JSONObject? {
        // The content id is tried across all entries before any alias.
        lookup(context, contentId)?.let { return it }
        if (aliases == null) return null
        for (i in 0 until aliases.length()) {
            lookup(context, aliases.optString(i))?.let { return it }
        }
        return null
    }

    private fun identityFor(context: Context, localId: Int, title: String?, apiName: String?): WolfContentIdentity {
        // The lookup key is the alias form that rememberIdentity passes for parent and series ids.
        val known = lookup(context, "wolf:local:$localId")
        if (known != null) {
            val aliases = mutableListOf<String>()
            val array = known.optJSONArray("a") ?: JSONArray()
            for (i in 0 until array.length()) aliases.add(array.optString(i))
            // The stored content id is used as it is.
            return WolfContentIdentity(known.optString("c"), aliases)
        }
        // Without an entry, a local-only identity is built from the local alias and, where
        // possible, a title alias.
        val fallbackAliases = mutableListOf("wolf:local:$localId")
        // Example: apiName "Anime Hub" and title "One: Piece!" give the alias
        // wolf:title:animehub-onepiece. Only letters and digits survive, lowercased, and the slug
        // is capped at 60 characters.
        val slug = listOf(apiName, title)
            .mapNotNull { it?.lowercase()?.filter { ch -> ch.isLetterOrDigit() } }
            .filter { it.isNotEmpty() }.joinToString("-")
            .take(60)
        if (slug.isNotEmpty()) fallbackAliases.add("wolf:title:$slug")
        return WolfStableIds.of(
            ContentExternalIds(),
            "local-$localId",
            fallbackAliases,
        )
    }

    // --- Completed check -------------------------------------------------------------

    private fun isFinished(episodeId: Int): Boolean =
        AnimeTvResumeSelector.isCompleted(AnimeTvResumeSelector.progressOf(episodeId))

    // --- Bookmark payload and resume header ------------------------------------------

    /** The cached download header of the parent: type, name, url and poster. */
    private fun resumeHeader(parentId: Int): DownloadObjects.DownloadHeaderCached? =
        CloudStreamApp.getKey<DownloadObjects.DownloadHeaderCached>("download_header_cache", parentId.toString())

    /**
     * Blank or unknown names give null instead of throwing.
     */
    private fun String?.tvTypeOrNull(): TvType? =
        this?.takeIf { it.isNotBlank() }?.let { runCatching { TvType.valueOf(it) }.getOrNull() }

    /**
     * Both spellings of name and poster are written; applyFavorites reads name before title and
     * posterUrl before poster.
     */
    private fun bookmarkPayload(b: DataStoreHelper.BookmarkedData): JSONObject =
        JSONObject()
            .put("localId", b.id).put("name", b.name).put("title", b.name)
            .put("url", b.url).put("apiName", b.apiName)
            .put("posterUrl", b.posterUrl).put("poster", b.posterUrl)
            .put("year", b.year).put("type", b.type?.name).put("plot", b.plot)
            .also { putSources(it) }

    // --- Provider URLs in the payload ------------------------------------------------
    // `uid`/`kind` pin the entry to the unified id, `sources` carries the provider URLs with
    // their season hint and native id.

    /** Adds the provider sources of the payload's url, within [PAYLOAD_BUDGET]. */
    private fun putSources(payload: JSONObject) {
        // A url that does not restore, or that throws while restoring, leaves the payload
        // unchanged.
        val content = runCatching { WolfTitleRefs.restore(payload.optString("url")) }.getOrNull()
            ?: return
        val sources = JSONArray()
        // uid and kind are written before the loop, so the budget check counts them.
        payload.put("uid", content.id).put("kind", content.mediaKind.name).put("sources", sources)
        for (ref in content.providers) {
            if (ref.url.isBlank()) continue
            val entry = JSONObject()
                .put("i", ref.providerId).put("n", ref.providerName).put("u", ref.url)
            ref.season?.let { entry.put("s", it) }
            ref.nativeId?.let { entry.put("x", it) }
            // Example: if adding a third source makes the payload 1950 characters long, it is
            // removed and no later source is tried.
            sources.put(entry)
            // the source that overshoots the budget is dropped again
            if (payload.toString().length > PAYLOAD_BUDGET) { sources.remove(sources.length() - 1); break }
        }
        // Fewer than two sources are not sent.
        if (sources.length() < 2) {
            // Example: if only one source fits, uid, kind and sources are all removed, and
            // rememberSources on the receiving side returns early.
            payload.remove("uid"); payload.remove("kind"); payload.remove("sources")
        }
    }

    /** Remembers synced provider sources of a payload that carries at least two of them. */
    private fun rememberSources(payload: JSONObject) {
        // Requires sources, a non-blank uid and a known MediaKind; anything else is ignored.
        val sources = payload.optJSONArray("sources") ?: return
        val uid = payload.optString("uid").takeIf { it.isNotBlank() } ?: return
        val kind = runCatching { MediaKind.valueOf(payload.optString("kind")) }.getOrNull() ?: return
        // Entries without a provider id or url are dropped, a missing name falls back to the id,
        // and duplicates by provider and url collapse.
        val refs = (0 until sources.length()).mapNotNull { i ->
            val entry = sources.optJSONObject(i) ?: return@mapNotNull null
            val id = entry.optString("i").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val url = entry.optString("u").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            ProviderContentRef(
                providerId = id,
                providerName = entry.optString("n").takeIf { it.isNotBlank() } ?: id,
                url = url,
                nativeId = entry.optString("x").takeIf { it.isNotBlank() },
                season = if (entry.has("s")) entry.optInt("s") else null,
            )
        }.distinctBy { "${it.providerId}@${it.url}" }
        // Same minimum of two as in putSources.
        if (refs.size < 2) return
        try {
            // The first url that restores a card decides; a card for another uid is ignored.
            val card = refs.firstNotNullOfOrNull { r -> WolfTitleRefs.restore(r.url) }
                ?.takeIf { c -> c.id == uid }
            // Nothing to do when the known card already has every synced url.
            if (card != null && refs.all { r -> card.providers.any { it.url == r.url } }) return
            // A new card needs a title; without one nothing is remembered.
            val title = payload.optString("title").ifBlank { payload.optString("name") }
                .takeIf { it.isNotBlank() } ?: return
            // The card is extended with the synced refs whose url it does not have yet.
            val restored = card?.copy(providers = card.providers + refs.filter { r -> card.providers.none { it.url == r.url } }) ?: UnifiedContent(
                id = uid, mediaKind = kind,
                titles = NormalizedTitles(display = title, english = title),
                posterUrl = payload.optString("poster").ifBlank { payload.optString("posterUrl") }
                    .takeIf { it.isNotBlank() },
                providers = refs,
            )
            // Failures from restoring or remembering are logged, so a bad payload does not stop
            // the rest of the pull.
            WolfTitleRefs.remember(restored)
        } catch (t: Throwable) {
            Log.w(TAG, "Could not keep synced sources: ${t.message}")
        }
    }
}
