package com.elvarex.cloudstream3.ui.wolf

import android.content.Context
import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.regional.RegionalIndex
import com.elvarex.cloudstream3.contentlayer.regional.RegionalShelf
import com.elvarex.cloudstream3.contentlayer.regional.RegionalStatus
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Access point for the regional content indexes.
 *  - Persistence: write a temp file, then rename it over the live file;
 *    restore loads the persisted file before any refresh.
 *  - Refresh is demand-driven: [ensureFresh] runs in a background scope,
 *    skips an index that is already refreshing and one that does not
 *    need a refresh.
 */
object WolfRegional {
    private const val TAG = "WOLF.Regional"

    private const val FILE = "wolf_regional_index.json"
    private const val QDRAMA_FILE = "wolf_regional_qdrama.json"

    /**
     * SupervisorJob keeps a failure in one refresh from cancelling the other or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Separate indexes, each with its own persisted catalog file and refresh.
    private val index: RegionalIndex
        get() = ContentLayerBootstrap.regionalIndex

    private val qdrama: RegionalIndex
        get() = ContentLayerBootstrap.qdramaIndex

    /**
     * Combined status across both indexes. Versions are summed, so a change
     * in either index changes the total.
     */
    val status: Flow<RegionalStatus>
        get() = combine(index.status, qdrama.status) { a, b -> merged(a, b) }

    fun currentStatus(): RegionalStatus = merged(index.status.value, qdrama.status.value)

    /**
     * Example: versions 3 and 4 give 7, and a bump in either index makes 8. Building is true if
     * either index is building.
     */
    private fun merged(a: RegionalStatus, b: RegionalStatus) = RegionalStatus(
        version = a.version + b.version,
        building = a.building || b.building,
        listed = a.listed + b.listed,
        withFacts = a.withFacts + b.withFacts,
        pendingFacts = a.pendingFacts + b.pendingFacts,
    )

    @Volatile
    private var restored = false

    /** Load each persisted catalog snapshot once. */
    @Synchronized
    fun restore(context: Context) {
        // The flag is set before loading, so a missing or unreadable file is never retried.
        // @Synchronized makes a concurrent caller wait until the first restore finishes, so no
        // refresh starts before its snapshot is loaded.
        if (restored) return
        restored = true
        val filesDir = context.applicationContext.filesDir
        listOf(FILE to index, QDRAMA_FILE to qdrama).forEach { (file, target) ->
            val catalogFile = File(filesDir, file)
            val startedAt = System.currentTimeMillis()
            val serialized = runCatching {
                if (catalogFile.exists()) catalogFile.readText() else null
            }
                .onFailure { Log.w(TAG, "Read failed file=$file: ${it.message}") }
                .getOrNull()
            // Null (no file or a failed read) is still handed to the index.
            target.restore(serialized)
            Log.i(TAG, "Restored file=$file bytes=${serialized?.length ?: 0} ms=${System.currentTimeMillis() - startedAt}")
        }
    }

    /** Whether the url's regional entry sits on the plays shelf. */
    fun isPlay(url: String?): Boolean =
        url?.let { RegionalIndex.key(it) }
            ?.let { index.snapshot().entries[it]?.shelf == RegionalShelf.PLAYS } == true

    /**
     * Restores the persisted catalogs and refreshes each index in the
     * background when it needs it; [delayMs] postpones the work.
     */
    fun ensureFresh(context: Context, reason: String, delayMs: Long = 0L) {
        val appContext = context.applicationContext
        // Regional index.
        scope.launch {
            // The delay also postpones restore, so an early currentStatus() may reflect empty
            // indexes.
            if (delayMs > 0L) delay(delayMs)
            restore(appContext)
            if (index.isRefreshing() || !index.needsRefresh()) return@launch
            // One akwam crawl at a time: wait for an active cartoon refresh
            // to finish before starting.
            while (ContentLayerBootstrap.cartoonIndex.akwam.isRefreshing()) {
                delay(5_000L)
            }
            Log.i(TAG, "Refresh requested reason=$reason")
            val changed = index.refresh(
                ContentLayerBootstrap.registry,
            ) { write(appContext, FILE, it) }
            if (changed) {
                // Persist the kind memory right after the catalog changed.
                WolfCatalogCache.saveKindMemory(appContext)
                Log.i(TAG, "Summary ${ContentLayerBootstrap.regionalCatalog.summary()}")
            }
        }
        // Q-Drama index.
        scope.launch {
            if (delayMs > 0L) delay(delayMs)
            restore(appContext)
            if (qdrama.isRefreshing() || !qdrama.needsRefresh()) return@launch
            Log.i(TAG, "Q-Drama refresh requested reason=$reason")
            val changed = qdrama.refresh(
                ContentLayerBootstrap.registry,
            ) { write(appContext, QDRAMA_FILE, it) }
            if (changed) Log.i(TAG, "Summary ${ContentLayerBootstrap.regionalCatalog.summary()}")
        }
    }

    private fun write(
        context: Context,
        name: String,
        serialized: String,
    ) {
        val dir = context.filesDir
        val temp = File(dir, "$name.tmp")
        // Errors are only logged, so the refresh continues even when persisting fails.
        runCatching {
            temp.writeText(serialized)
            val target = File(dir, name)
            // renameTo can fail when the target exists on some filesystems, hence the delete and
            // second attempt.
            if (!temp.renameTo(target)) {
                // Rename over the live file failed: delete it and retry.
                target.delete()
                temp.renameTo(target)
            }
        }.onFailure { Log.w(TAG, "Write failed file=$name: ${it.message}") }
    }
}
