package com.elvarex.cloudstream3.ui.wolf

import android.content.Context
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.fasterxml.jackson.annotation.JsonProperty
import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.metadata.MetadataStore
import com.elvarex.cloudstream3.contentlayer.metadata.ProviderDomainMemory
import com.elvarex.cloudstream3.contentlayer.model.ContentExternalIds
import com.elvarex.cloudstream3.contentlayer.model.ContentForm
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.normalize.KindMemory
import com.elvarex.cloudstream3.ui.animetv.AnimeTvContentCache
import com.elvarex.cloudstream3.utils.DataStore.getKey
import com.elvarex.cloudstream3.utils.DataStore.removeKey
import com.elvarex.cloudstream3.utils.DataStore.setKey

/**
 * Disk cache for the Wolf Discover landing, plus the learned kind, metadata
 * and provider-domain memory that is persisted alongside it.
 *
 * Everything is best-effort: a read failure is treated as a miss and a write
 * failure as not caching; failures are only logged.
 */
object WolfCatalogCache {
    private const val DISK_FOLDER = "wolf_catalog_cache"
    private const val TAG = "WOLF.CatalogCache"

    /** Landings fetched at or before this timestamp are treated as stale. */
    private const val STALE_AFTER_PREF = "wolf_catalog_stale_after"

    /**
     * Format stamped on every saved landing. [load] rejects anything older.
     */
    private const val FORMAT = 3

    /**
     * Reads the cached landing for [world]. Returns null when there is none,
     * when it has no lanes, or when it was written by an older format.
     */
    fun load(context: Context, world: MediaKind): DiskLanding? = runCatching {
        context.getKey<DiskLanding>(DISK_FOLDER, key(world))
    }.getOrElse {
        Log.w(TAG, "Read failed: ${it.message}")
        null
    }?.takeIf { it.lanes.isNotEmpty() && it.format >= FORMAT }

    fun save(context: Context, landing: DiskLanding) {
        // The stored format is always replaced with the current one. A world that is not a
        // MediaKind name makes valueOf throw; that is caught and logged like any write failure,
        // and nothing is saved.
        runCatching { context.setKey(DISK_FOLDER, key(MediaKind.valueOf(landing.world)), landing.copy(format = FORMAT)) }
            .onFailure { Log.w(TAG, "Write failed: ${it.message}") }
    }

    /**
     * True when the landing was fetched after the last [markStale] and the
     * shared content-cache freshness check accepts it.
     */
    fun isFresh(context: Context, landing: DiskLanding): Boolean {
        val staleAfter = PreferenceManager
            .getDefaultSharedPreferences(context)
            .getLong(STALE_AFTER_PREF, 0L)
        // The comparison is inclusive, so a landing fetched in the same millisecond as markStale
        // counts as stale. With no mark the threshold is 0, and any positive timestamp passes this
        // check.
        if (landing.fetchedAtMs <= staleAfter) return false
        return AnimeTvContentCache.isFresh(landing.fetchedAtMs, context)
    }

    fun markStale(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // One timestamp covers every world, so this invalidates all cached landings at once
        // without deleting them.
        prefs.edit { putLong(STALE_AFTER_PREF, System.currentTimeMillis()) }
    }

    /**
     * Restores the learned id→kind hints, the source metadata and the
     * provider-domain memory from disk. Runs only once per process.
     */
    @Volatile private var kindMemoryRestored = false
    @Synchronized
    fun restoreKindMemory(context: Context) {
        if (kindMemoryRestored) return
        // The flag is set before reading, so a failed read is not retried in this process.
        kindMemoryRestored = true
        runCatching {
            // Unknown kind names are dropped, but the logged count still includes them.
            val stored = context.getKey<Map<String, String>>(DISK_FOLDER, KIND_MEMORY_KEY).orEmpty()
            KindMemory.restore(stored.mapNotNull { (id, name) ->
                MediaKind.entries.firstOrNull { it.name == name }?.let { id to it }
            }.toMap())
            Log.i(TAG, "Kind memory restored entries=${stored.size}")
        }.onFailure { Log.w(TAG, "Kind memory read failed: ${it.message}") }
        // This block is separate from the kind memory read, so a failure there does not skip
        // these. Inside it, a metadata failure also skips the domain restore.
        runCatching {
            MetadataStore.restore(context.getKey<String>(DISK_FOLDER, METADATA_KEY))
            ProviderDomainMemory.restore(
                context.getKey<Map<String, String>>(DISK_FOLDER, DOMAINS_KEY).orEmpty(),
            )
        }.onFailure { Log.w(TAG, "Source memory read failed: ${it.message}") }
    }

    fun saveKindMemory(context: Context) {
        // Disk state is loaded before any snapshot is written, so a save made before
        // restoreKindMemory ever ran still starts from the stored entries.
        restoreKindMemory(context)
        // A null export means nothing changed and the write is skipped. Each store is written on
        // its own, so one failing does not stop the others.
        KindMemory.exportIfDirty()?.let { snapshot ->
            runCatching {
                context.setKey(
                    DISK_FOLDER, KIND_MEMORY_KEY,
                    snapshot.mapValues { it.value.name },
                )
            }.onFailure { Log.w(TAG, "Kind memory write failed: ${it.message}") }
        }
        MetadataStore.exportIfDirty()?.let { json ->
            runCatching { context.setKey(DISK_FOLDER, METADATA_KEY, json) }
                .onFailure { Log.w(TAG, "Metadata write failed: ${it.message}") }
        }
        ProviderDomainMemory.exportIfDirty()?.let { domains ->
            runCatching { context.setKey(DISK_FOLDER, DOMAINS_KEY, domains) }
                .onFailure { Log.w(TAG, "Domain memory write failed: ${it.message}") }
        }
    }

    private const val KIND_MEMORY_KEY = "kind_memory"
    private const val METADATA_KEY = "source_metadata"
    private const val DOMAINS_KEY = "source_domains"

    fun clear(context: Context) {
        // Only the landings are removed; kind memory, metadata and domains stay on disk.
        MediaKind.entries.forEach { clear(context, it) }
    }

    /** Drop a single world's landing. */
    fun clear(context: Context, world: MediaKind) {
        // Failures here are ignored without logging.
        runCatching { context.removeKey(DISK_FOLDER, key(world)) }
    }

    /**
     * For example, MediaKind.Anime is stored under "Anime:landing".
     */
    private fun key(world: MediaKind) = "${world.name}:landing"

    // --- Conversion -------------------------------------------------------
    // Pure mapping between the in-memory content model and the disk shapes.

    fun UnifiedContent.toDisk() = DiskItem(
        id = id,
        kind = mediaKind.name,
        display = titles.display,
        english = titles.english,
        romaji = titles.romaji,
        arabic = titles.arabic,
        original = titles.original,
        posterUrl = posterUrl,
        year = year,
        typeLabel = mediaTypeLabel,
        malId = externalIds.malId,
        anilistId = externalIds.anilistId,
        providers = providers.map {
            // Capabilities are stored by enum name, so renaming an entry makes older caches drop
            // it on read.
            DiskRef(it.providerId, it.providerName, it.url, it.nativeId, it.capabilities.map { c -> c.name }, it.season)
        },
        form = form?.name,
    )

    /**
     * Unknown names degrade rather than fail: kind falls back to Anime and an unknown form becomes
     * null. Duplicate capability names collapse into one set entry.
     */
    fun DiskItem.toUnified() = UnifiedContent(
        id = id,
        mediaKind = runCatching { MediaKind.valueOf(kind) }.getOrDefault(MediaKind.Anime),
        titles = NormalizedTitles(display = display, english = english, romaji = romaji, arabic = arabic, original = original),
        posterUrl = posterUrl,
        year = year,
        externalIds = ContentExternalIds(malId = malId, anilistId = anilistId),
        providers = providers.map {
            ProviderContentRef(
                providerId = it.providerId,
                providerName = it.providerName,
                url = it.url,
                nativeId = it.nativeId,
                // Unknown capability names are dropped.
                capabilities = it.caps.mapNotNullTo(mutableSetOf()) { name ->
                    ProviderCapability.entries.firstOrNull { c -> c.name == name }
                },
                season = it.season,
            )
        },
        mediaTypeLabel = typeLabel,
        form = form?.let { f -> ContentForm.entries.firstOrNull { it.name == f } },
    )

    // --- The thing actually written to disk -------------------------------

    /** A discovery group: a kind and its tiles. */
    data class DiskGroup(
        @JsonProperty("kind") val kind: String,
        @JsonProperty("tiles") val tiles: List<DiskTile>,
    )

    /** One tile, without the members it assembled from. */
    data class DiskTile(
        @JsonProperty("key") val key: String,
        @JsonProperty("category") val category: String,
        @JsonProperty("genre") val genre: String? = null,
        @JsonProperty("region") val region: String? = null,
        @JsonProperty("year") val year: Int? = null,
        // The lane this tile links to, if any.
        @JsonProperty("laneKey") val laneKey: String? = null,
        @JsonProperty("title") val title: String = "",
    )

    /**
     * world must be a MediaKind name, or save cannot key it and writes nothing.
     */
    data class DiskLanding(
        @JsonProperty("world") val world: String,
        @JsonProperty("fetchedAtMs") val fetchedAtMs: Long,
        /** The providers the landing was built from. */
        @JsonProperty("providers") val providers: List<String> = emptyList(),
        @JsonProperty("lanes") val lanes: List<DiskLane>,
        /**
         * Format the landing was written with; [load] rejects anything older
         * than the current format. 0 when absent.
         */
        @JsonProperty("format") val format: Int = 0,
        /** Discovery groups; empty when absent. */
        @JsonProperty("discovery") val discovery: List<DiskGroup> = emptyList(),
    )

    data class DiskLane(
        @JsonProperty("key") val key: String,
        @JsonProperty("category") val category: String,
        @JsonProperty("genre") val genre: String? = null,
        @JsonProperty("title") val title: String,
        @JsonProperty("items") val items: List<DiskItem>,
        @JsonProperty("region") val region: String? = null,
    )

    data class DiskItem(
        @JsonProperty("id") val id: String,
        @JsonProperty("kind") val kind: String,
        @JsonProperty("display") val display: String,
        @JsonProperty("english") val english: String? = null,
        @JsonProperty("romaji") val romaji: String? = null,
        @JsonProperty("arabic") val arabic: String? = null,
        @JsonProperty("original") val original: String? = null,
        @JsonProperty("posterUrl") val posterUrl: String? = null,
        @JsonProperty("year") val year: Int? = null,
        // The media type label; optional, older caches decode without it.
        @JsonProperty("typeLabel") val typeLabel: String? = null,
        @JsonProperty("malId") val malId: Int? = null,
        @JsonProperty("anilistId") val anilistId: Int? = null,
        @JsonProperty("providers") val providers: List<DiskRef> = emptyList(),
        // The content form name; optional, older caches decode without it.
        @JsonProperty("form") val form: String? = null,
    )

    data class DiskRef(
        @JsonProperty("providerId") val providerId: String,
        @JsonProperty("providerName") val providerName: String,
        @JsonProperty("url") val url: String,
        @JsonProperty("nativeId") val nativeId: String? = null,
        @JsonProperty("caps") val caps: List<String> = emptyList(),
        @JsonProperty("season") val season: Int? = null,
    )
}
