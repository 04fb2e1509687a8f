/*
 * Builds the content layer's process-wide services once, all sharing one provider registry, and
 * refreshes that registry from the app's installed providers. syncFromCloudStream snapshots the
 * installed-provider lists, drops plugins that duplicate built-in sources, clears the registry,
 * and registers each remaining provider that the compatibility check does not mark UNSUPPORTED.
 * syncFromMainApis does the same for a caller-supplied collection, without the duplicate filter
 * and optionally without clearing. Both run under one mutex and publish a ContentLayerSyncResult
 * summary to lastSyncResult.
 */
package com.elvarex.cloudstream3.contentlayer

import com.elvarex.api.Log
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.contentlayer.adapter.MainApiContentProvider
import com.elvarex.cloudstream3.contentlayer.cartoons.CartoonCatalog
import com.elvarex.cloudstream3.contentlayer.cartoons.CartoonIndex
import com.elvarex.cloudstream3.contentlayer.cartoons.CartoonLibrarySource
import com.elvarex.cloudstream3.contentlayer.catalog.AkwamLibrary
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogService
import com.elvarex.cloudstream3.contentlayer.catalog.LibraryCatalog
import com.elvarex.cloudstream3.contentlayer.details.UnifiedDetailsService
import com.elvarex.cloudstream3.contentlayer.home.UnifiedHomeService
import com.elvarex.cloudstream3.contentlayer.playback.PlaybackProviderSelector
import com.elvarex.cloudstream3.contentlayer.regional.RegionalCatalog
import com.elvarex.cloudstream3.contentlayer.regional.RegionalIndex
import com.elvarex.cloudstream3.contentlayer.regional.RegionalSource
import com.elvarex.cloudstream3.contentlayer.registry.CompatibilityLevel
import com.elvarex.cloudstream3.contentlayer.registry.CompatibilityVerdict
import com.elvarex.cloudstream3.contentlayer.registry.ContentProviderRegistry
import com.elvarex.cloudstream3.contentlayer.registry.ProviderCompatibility
import com.elvarex.cloudstream3.contentlayer.schedule.HttpScheduleApi
import com.elvarex.cloudstream3.contentlayer.schedule.ScheduleService
import com.elvarex.cloudstream3.contentlayer.search.UnifiedSearchService
import com.elvarex.cloudstream3.contentlayer.sources.animeslayer.AnimeSlayerLibrary
import com.elvarex.cloudstream3.contentlayer.sources.common.WolfBuiltInSources
import com.elvarex.cloudstream3.contentlayer.sources.common.WolfCatalogSources

import java.util.concurrent.CancellationException

import kotlin.time.Clock

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Singleton wiring for the content layer services, plus the sync that
 * registers CloudStream's installed providers into the shared registry.
 * Plugins that duplicate one of WOLF's built-in catalog sources are dropped
 * in favor of the built-in.
 */
object ContentLayerBootstrap {

    private const val TAG = "ContentLayer.Bootstrap"

    /**
     * Shared, process-wide registry.
     */
    val registry: ContentProviderRegistry get() = ContentProviderRegistry.shared

    /**
     * These services take the registry when the object is initialized, so providers registered or
     * removed later by a sync are the ones they work with.
     */
    val searchService = UnifiedSearchService(registry)
    val homeService = UnifiedHomeService(registry)
    val playbackSelector = PlaybackProviderSelector(registry)

    /**
     * Receives the same playbackSelector instance exposed above, so details and playback choose
     * providers from one selector.
     */
    val detailsService = UnifiedDetailsService(
        registry = registry, 
        playbackSelector = playbackSelector
    ) 

    /**
     * Release schedule backed by a shared [HttpScheduleApi].
     */
    val schedule: ScheduleService = ScheduleService(HttpScheduleApi(), currentYear = ::currentYear)

    /**
     * Standalone regional source index backed by the Akwam adapter.
     */
    val regionalIndex: RegionalIndex =
        RegionalIndex(
            RegionalSource.akwam(
                AkwamLibrary(currentYear = currentYear())
            ),
        )

    /**
     * Separate regional index for Qdrama (Korean drama), isolated in its own
     * [RegionalIndex] so it never shares state with [regionalIndex].
     */
    val qdramaIndex: RegionalIndex = RegionalIndex(RegionalSource.qdrama())

    /**
     * Aggregates [regionalIndex] and [qdramaIndex] behind a single
     * `RegionalCatalog`.
     */
    val regionalCatalog: RegionalCatalog =
        RegionalCatalog(
            regionalIndex,
            ::currentYear,
            extra = listOf(qdramaIndex),
        )

    /**
     * Built-in cartoon index: Akwam's cartoon category plus every built-in
     * source that is a `CartoonLibrarySource`, adapted as a content provider.
     */
    val cartoonIndex: CartoonIndex = CartoonIndex(
        akwam = RegionalIndex(RegionalSource.akwamCartoons(AkwamLibrary(currentYear = currentYear()))),
        libraries = WolfBuiltInSources.create()
            .filterIsInstance<CartoonLibrarySource>()
            .map { MainApiContentProvider(it as MainAPI) }
    )

    /**
     * Receives currentYear as a function reference, so the year is read on each use rather than
     * fixed at startup as in the AkwamLibrary constructions above.
     */
    val cartoonCatalog: CartoonCatalog = CartoonCatalog(index = cartoonIndex, currentYear = ::currentYear)

    /**
     * Combines the registry's synced plugin providers with the built-in regional, cartoon and
     * library catalogs; the AnimeSlayer library is appended to the default library list.
     */
    val catalogService: CatalogService =
        CatalogService(
            registry = registry,
            regional = regionalCatalog,
            cartoons = cartoonCatalog,
            libraries = LibraryCatalog
                .default(currentYear = currentYear())
                .plus(
                    // The anime home/library source.
                    AnimeSlayerLibrary(WolfCatalogSources.animeSlayerIndex),
                )
        )

    /**
     * Volatile so a debug UI reading from another thread sees the result most recently published
     * by either sync function.
     */
    @Volatile
    var lastSyncResult: ContentLayerSyncResult? = null
        /**
         * Only the two sync functions assign this; outside code can read it but not reset it.
         */
        private set

    /**
     * Serializes both sync functions, so one call's registry wipe cannot interleave with another
     * call's registrations.
     */
    private val syncMutex = Mutex()

    /**
     * Re-registers the providers CloudStream currently has installed (minus
     * those superseded by built-in catalog sources) into the registry and
     * returns a report for debug UIs.
     */
    suspend fun syncFromCloudStream(reason: String = "manual"): ContentLayerSyncResult = syncMutex.withLock {
        // Each list is copied while holding its own monitor, so the rest of the sync works on a
        // stable snapshot even if the installed list changes meanwhile.
        val apis = synchronized(APIHolder.apis) { APIHolder.apis.toList() }
        val allProviders = synchronized(APIHolder.allProviders) { APIHolder.allProviders.toList() }

        // Used only in the start log line to show which list fed this sync.
        val source = when {
            apis.isNotEmpty() -> "apis"
            allProviders.isNotEmpty() -> "allProviders"
            else -> "empty"
        }

        // allProviders is a fallback used only when apis is empty; if both are empty the sync
        // still clears the registry and reports zero counts.
        val effectiveApis = if (apis.isNotEmpty()) apis else allProviders

        // A plugin that duplicates one of WOLF's own built-in sources is dropped
        // in favor of the built-in; each suppression is logged once.
        val syncList = WolfCatalogSources.supersede(effectiveApis)
        // Compared by reference, so a plugin counts as suppressed only when supersede did not
        // return that exact instance.
        val suppressed = effectiveApis.filter { plugin -> syncList.none { it === plugin } }
        for (plugin in suppressed) {
            // Keyed by name and source plugin; a null sourcePlugin becomes the text null in the
            // key.
            val key = plugin.name + "|" + plugin.sourcePlugin
            // add returns false for a key already present, so a given duplicate is logged once per
            // process, not on every sync.
            if (supersededLogged.add(key)) {
                Log.i(TAG, "Plugin '${plugin.name}' (${plugin.sourcePlugin}) superseded by WOLF's built-in catalog source")
            }
        }

        Log.i(TAG, "Sync start reason='$reason' source=$source apis=${apis.size} allProviders=${allProviders.size}")
        apis.forEachIndexed { index, api ->
            Log.i(TAG, "CloudStream API[$index] name='${api.name}' plugin=${api.sourcePlugin} url=${api.mainUrl} types=${api.supportedTypes.joinToString()}")
        }
        // allProviders is listed only when it was the list actually used.
        if (apis.isEmpty()) {
            allProviders.forEachIndexed { index, api ->
                Log.i(TAG, "CloudStream allProviders[$index] name='${api.name}' plugin=${api.sourcePlugin} url=${api.mainUrl}")
            }
        }

        // Every registered provider is removed before re-registering; the ids are collected into a
        // list first, so unregister runs over that list rather than over registry.all() itself.
        registry.all().map { it.providerId }.forEach { registry.unregister(it) }

        val synced = mutableListOf<SyncedProviderInfo>()
        val ignored = mutableListOf<SyncedProviderInfo>()
        // A provider whose registration threw yields null and lands in neither list; one with no
        // verdict counts as synced.
        for (api in syncList) {
            val info = registerInstalled(api)
            if (info != null) {
                if (info.compatibility?.level == CompatibilityLevel.UNSUPPORTED) {
                    ignored += info
                } else {
                    synced += info
                }
            }
        }

        // Counts come from the registry after registration, so UNSUPPORTED and failed providers
        // are excluded from registeredCount and searchCapableCount.
        val enabledProviders = registry.enabledProviders()
        val households = enabledProviders.count { provider ->
            provider.capabilities.any { it == ProviderCapability.SEARCH }
        }

        // cloudStreamApiCount is the filtered list size, so superseded plugins are not counted.
        val result = ContentLayerSyncResult(
            cloudStreamApiCount = syncList.size,
            registeredCount = enabledProviders.size,
            searchCapableCount = households,
            synced = synced,
            ignored = ignored
        )
        lastSyncResult = result

        Log.i(
            TAG,
            "Sync done reason='$reason' cloudStream=${syncList.size} registered=${enabledProviders.size} " +
                "searchCapable=$households names=${synced.map { it.name }} ignored=${ignored.map { it.name }}"
        )

        result
    }

    /**
     * Wraps the API, classifies it, and registers it enabled unless the verdict is UNSUPPORTED;
     * the returned info is built either way so callers can report ignored providers, and null
     * means construction or classification threw.
     */
    private suspend fun registerInstalled(api: MainAPI): SyncedProviderInfo? {
        val info = try {
            val provider = MainApiContentProvider(api)
            val verdict = ProviderCompatibility.classify(
                name = api.name,
                mainUrl = api.mainUrl,
                supportedTypes = api.supportedTypes,
                capabilities = provider.capabilities
            )

            if (verdict.level != CompatibilityLevel.UNSUPPORTED) {
                // Compatible providers are registered into the content layer.
                registry.register(provider, enable = true)
            }

            SyncedProviderInfo(
                name = api.name,
                providerId = provider.providerId,
                sourcePlugin = api.sourcePlugin,
                mainUrl = api.mainUrl,
                capabilities = provider.capabilities,
                mediaKinds = provider.mediaKinds,
                compatibility = verdict
            )
        } catch (cancellation: CancellationException) {
            // Rethrown so coroutine cancellation still stops the sync instead of being logged as a
            // broken provider.
            throw cancellation
        } catch (throwable: Throwable) {
            // Never fail loudly here: a single broken plugin class should not
            // prevent other providers from being registered.
            Log.w(TAG, "Provider skipped class=${api::class.simpleName} error=${throwable::class.simpleName}: ${throwable.message}")
            // Returning here skips the registration log below, leaving only the warning.
            return null
        }

        val label = if (info.compatibility?.level == CompatibilityLevel.UNSUPPORTED) "Ignored by ContentLayer" else "Registered into ContentLayer"
        Log.i(
            TAG,
            "$label name='${info.name}' id=${info.providerId} plugin=${info.sourcePlugin} " +
                "level=${info.compatibility?.level} why='${info.compatibility?.reason}' " +
                "caps=${info.capabilities.joinToString()} kinds=${info.mediaKinds.joinToString()}"
        )
        return info
    }

    /**
     * Unlike syncFromCloudStream, this applies no superseding filter, discards each
     * registerInstalled result, and with replaceExisting false keeps providers already registered.
     */
    suspend fun syncFromMainApis(apis: Collection<MainAPI>, replaceExisting: Boolean = true) = syncMutex.withLock {
        Log.i(TAG, "syncFromMainApis count=${apis.size} replace=$replaceExisting")

        if (replaceExisting) {
            registry.all().map { it.providerId }.forEach { registry.unregister(it) }
        }
        
        for (api in apis) {
            registerInstalled(api)
        }

        val enabledProviders = registry.enabledProviders()
        // The input size, which still counts providers that threw or were classified UNSUPPORTED.
        val count = apis.size
        val providerCount = enabledProviders.size
        val searchCapableProviders = enabledProviders.count { it.capabilities.contains(ProviderCapability.SEARCH) }
        // Rows describe every enabled provider, including ones kept from before when
        // replaceExisting is false; compatibility is left null and the ignored list stays empty.
        val synced = enabledProviders.map { provider ->
            val mainApi = (provider as? MainApiContentProvider)?.unwrap()
            SyncedProviderInfo(
                name = provider.displayName,
                providerId = provider.providerId,
                sourcePlugin = mainApi?.sourcePlugin,
                mainUrl = mainApi?.mainUrl ?: "",
                capabilities = provider.capabilities,
                mediaKinds = provider.mediaKinds
            )
        }
        // Positional order maps to cloudStreamApiCount, registeredCount, searchCapableCount and
        // synced.
        this@ContentLayerBootstrap.lastSyncResult = ContentLayerSyncResult(count, providerCount, searchCapableProviders, synced)
    }

    /**
     * Divides epoch milliseconds by a day's milliseconds, with integer division giving whole days,
     * then by the average Gregorian year length, and truncates. For example 10,000 whole days
     * gives about 27.38 years, which truncates to 1970 plus 27.
     */
    private fun currentYear(): Int =
        (1970 + (Clock.System.now().toEpochMilliseconds() / 86_400_000L / 365.2425)).toInt()

    // Identities of plugin-provided sources already logged as superseded, so the
    // per-sync supersession log fires once per duplicate, not on every refresh.
    private val supersededLogged = java.util.Collections.synchronizedSet(mutableSetOf<String>())
}

/**
 * cloudStreamApiCount means the post-filter list size from syncFromCloudStream but the raw input
 * size from syncFromMainApis.
 */
data class ContentLayerSyncResult(
    val cloudStreamApiCount: Int,
    val registeredCount: Int,
    val searchCapableCount: Int,
    val synced: List<SyncedProviderInfo>,
    val ignored: List<SyncedProviderInfo> = emptyList()
)

/**
 * mainUrl is empty when syncFromMainApis describes a provider that is not a
 * MainApiContentProvider; compatibility is set only by registerInstalled.
 */
data class SyncedProviderInfo(
    val name: String,
    val providerId: String,
    val sourcePlugin: String?,
    val mainUrl: String,
    val capabilities: Set<ProviderCapability>,
    val mediaKinds: Set<MediaKind>,
    val compatibility: CompatibilityVerdict? = null
)
