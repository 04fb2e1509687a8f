package com.elvarex.cloudstream3.ui.wolf

import android.content.Context
import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.sources.animeslayer.AnimeSlayerCovers
import com.elvarex.cloudstream3.contentlayer.sources.common.WolfCatalogSources
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps the AnimeSlayer catalogue index on disk and refreshes it in the
 * background, filling in covers as it goes.
 */
object WolfAnimeSlayer {

    private const val TAG = "WOLF.AnimeSlayer"
    private const val FILE = "wolf_animeslayer_index.json"

    // Shared engine instances.
    private val index get() = WolfCatalogSources.animeSlayerIndex
    private val provider get() = WolfCatalogSources.animeSlayer

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val looping = AtomicBoolean(false)

    private val covers = AnimeSlayerCovers()

    /** Whether the on-disk index has already been loaded. */
    @Volatile
    internal var restored = false

    // [delayMs]: optional wait before the pass starts.
    fun ensureFresh(context: Context, reason: String, delayMs: Long = 0L) {
        val appContext = context.applicationContext
        scope.launch {
            if (delayMs > 0) delay(delayMs)
            // Load the saved index before the single-flight check, so every pass and every save
            // sees restored data; repeat calls return at once.
            restore(appContext)
            // Single-flight: concurrent calls must never walk (or write the
            // index) at the same time.
            if (!looping.compareAndSet(false, true)) return@launch
            try {
                // Refresh when needed, then backfill covers; repeat while the
                // index is still catching up.
                do {
                    if (!index.isRefreshing && index.needsRefresh()) {
                        Log.i(TAG, "Walk requested reason=$reason entries=${index.size}")
                        index.refresh(
                            search = { query -> provider.searchApi(query) },
                            persist = { write(appContext, it) },
                        )
                    }
                    covers.fill(index) { write(appContext, it) }
                    // Back off before the next pass while still catching up.
                    if (index.catchingUp) delay(5 * 60_000L)
                } while (index.catchingUp)
            } finally {
                // Reset even on failure, or later calls would always return early.
                looping.set(false)
            }
        }
    }

    /** Persists the index to disk once it has been restored. */
    fun save(context: Context) {
        val appContext = context.applicationContext
        // Skip until restored, so a not-yet-loaded index never overwrites the saved one; the lock
        // waits out a restore still reading, so the export holds what it read.
        scope.launch { synchronized(this@WolfAnimeSlayer) { if (restored) write(appContext, index.export()) } }
    }

    @Synchronized
    fun restore(context: Context) {
        if (restored) return
        // Set before reading, so a missing or unreadable file is not retried and the index
        // restores from null.
        restored = true
        val file = File(context.applicationContext.filesDir, FILE)
        val started = System.currentTimeMillis()
        val blob = runCatching {
            if (file.exists()) file.readText() else null
        }.onFailure { Log.w(TAG, "Read failed: ${it.message}") }.getOrNull()
        index.restore(blob)
        Log.i(TAG, "Restored bytes=${blob?.length ?: 0} ms=${System.currentTimeMillis() - started} ${index.summary()}")
    }

    /**
     * Refresh, cover filling and save all persist through here and share one temp file.
     */
    @Synchronized
    private fun write(context: Context, serialized: String) {
        val dir = context.filesDir
        // The full text goes to a temp file first, so the index file is only replaced after the
        // write completes.
        val tmp = File(dir, "$FILE.tmp")
        runCatching {
            tmp.writeText(serialized)
            val target = File(dir, FILE)
            // If the rename fails, delete the old file and rename again.
            if (!tmp.renameTo(target)) {
                target.delete()
                tmp.renameTo(target)
            }
        }.onFailure { Log.w(TAG, "Write failed: ${it.message}") }
    }
}
