/*
 * Loads the persisted cartoon catalog once per process and refreshes it in the background, keeping
 * site cartoons and Akwam in separate files under the app's files directory. ensureFresh calls
 * restore before deciding whether to refresh, so the index is seeded from disk first. Each refresh
 * hands its serialized output to write as a callback, and a change from either source saves the
 * kind memory cache.
 */
package com.elvarex.cloudstream3.ui.wolf

import android.content.Context
import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.cartoons.CartoonIndex
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Process-scoped collector that restores and refreshes the cartoon catalog
 * and persists each source (site cartoons and Akwam) to its own file.
 */
object WolfCartoons {
    private const val TAG = "WOLF.Cartoons"
    private const val AKWAM_FILE = "wolf_cartoon_akwam.json"
    private const val SITES_FILE = "wolf_cartoon_sites.json"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set before the files are read, so a restore that fails partway is not retried in this
     * process.
     */
    @Volatile private var restored = false

    internal val index: CartoonIndex get() = ContentLayerBootstrap.cartoonIndex

    @Synchronized
    fun restore(context: Context) {
        if (restored) return
        restored = true
        val app = context.applicationContext
        val started = System.currentTimeMillis()
        val akwam = read(File(app.filesDir, AKWAM_FILE))
        val sites = read(File(app.filesDir, SITES_FILE))
        index.akwam.restore(akwam)
        index.restoreSites(sites)
        Log.i(TAG, "Restored akwam=${akwam?.length ?: 0} sites=${sites?.length ?: 0} ms=${System.currentTimeMillis() - started}")
    }

    /**
     * A zero or negative delayMs starts at once; the work runs on the IO scope, whose
     * SupervisorJob keeps one failed launch from cancelling later ones.
     */
    fun ensureFresh(context: Context, reason: String, delayMs: Long = 0L) {
        val app = context.applicationContext
        scope.launch {
            if (delayMs > 0) delay(delayMs)
            restore(app)
            if (index.isRefreshing() || !index.needsRefresh()) return@launch
            Log.i(TAG, "Refresh requested reason=$reason")
            val registry = ContentLayerBootstrap.registry
            // Site cartoons are refreshed first, independently of Akwam.
            val siteChanged = index.refreshSites(registry) { write(app, SITES_FILE, it) }
            // Akwam is refreshed only when it reports it needs it; otherwise it counts as
            // unchanged.
            val akwamChanged = if (!index.akwam.needsRefresh()) false else {
                // Wait until the regional index is idle before refreshing Akwam.
                while (ContentLayerBootstrap.regionalIndex.isRefreshing()) delay(REGIONAL_WAIT_STEP_MS)
                index.akwam.refresh(registry) { write(app, AKWAM_FILE, it) }
            }
            val changed = siteChanged || akwamChanged
            if (changed) {
                WolfCatalogCache.saveKindMemory(app)
                Log.i(TAG, "Summary ${ContentLayerBootstrap.cartoonCatalog.summary()}")
            }
        }
    }

    /**
     * A missing file and a read error both yield null; errors are logged, not thrown.
     */
    private fun read(file: File): String? = runCatching {
        if (file.exists()) file.readText() else null
    }.onFailure {
        Log.w(TAG, "Read ${file.name} failed: ${it.message}")
    }.getOrNull()

    // Writes to a temporary file first, then moves it over the target.
    internal fun write(context: Context, name: String, value: String) {
        val dir = context.filesDir
        val temp = File(dir, "$name.tmp")
        runCatching {
            temp.writeText(value)
            val final = File(dir, name)
            // If the first rename fails, the old file is deleted and the rename is tried once
            // more; the result of that second attempt is not checked.
            if (!temp.renameTo(final)) {
                final.delete()
                temp.renameTo(final)
            }
        }.onFailure { Log.w(TAG, "Write $name failed: ${it.message}") }
    }

    private const val REGIONAL_WAIT_STEP_MS = 5_000L
}
