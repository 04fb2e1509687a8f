/*
 * Builds home-screen content from the registry's providers that have the HOME capability. loadHome
 * queries the providers that match the requested media kind concurrently, each with a time limit.
 * It records a stat for every provider, whether its call succeeds or fails, merges duplicate hits
 * found across providers, and returns the visible items with diagnostics. listSections gathers
 * section descriptors from providers, and loadSection fetches one page of a single section from
 * the provider that owns it. Provider errors are logged and turned into empty or null results
 * instead of being rethrown.
 */
package com.elvarex.cloudstream3.contentlayer.home

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSection
import com.elvarex.cloudstream3.contentlayer.ProviderQueryStat
import com.elvarex.cloudstream3.contentlayer.SearchDiagnostics
import com.elvarex.cloudstream3.contentlayer.catalog.ExplicitContentPolicy
import com.elvarex.cloudstream3.contentlayer.normalize.DuplicateMatcher
import com.elvarex.cloudstream3.contentlayer.normalize.PlayableContent
import com.elvarex.cloudstream3.contentlayer.registry.ContentProviderRegistry
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds no state besides the registry, so each call reads the current provider set again.
 */
class UnifiedHomeService(
    private val registry: ContentProviderRegistry = ContentProviderRegistry.shared,
) {
    suspend fun loadHome(
        page: Int = 1,
        mediaKind: MediaKind = MediaKind.Anime,
        limit: Int = 24,
    ): UnifiedHomeResult = coroutineScope {
        val startedAt = TimeSource.Monotonic.markNow()
        val providers = registry
            .withCapability(ProviderCapability.HOME)
            .filter { mediaKind in it.mediaKinds }
        Log.i(TAG, "Unified home page=$page kind=$mediaKind providers=${providers.map { it.displayName }}")

        // With no matching provider, the method returns at once with zero counts and launches no
        // coroutine.
        if (providers.isEmpty()) {
            return@coroutineScope UnifiedHomeResult(
                items = emptyList(),
                diagnostics = SearchDiagnostics(
                    providersQueried = emptyList(),
                    rawHitCount = 0,
                    mergedCount = 0,
                    duplicateGroups = 0,
                    elapsedMs = startedAt.elapsedNow().inWholeMilliseconds,
                ),
            )
        }

        // The async blocks all append to this shared list, so each append runs under
        // synchronized(stats). Entries appear in completion order, not in provider order.
        val stats = mutableListOf<ProviderQueryStat>()
        val hits = providers
            .map { provider ->
                async {
                    val providerStartedAt = TimeSource.Monotonic.markNow()
                    try {
                        // A timeout yields null here, and error() turns it into an exception. The
                        // catch then records it as a failed stat with the message "timeout after
                        // 20000ms".
                        val providerHits = withTimeoutOrNull(PROVIDER_TIMEOUT_MS) {
                            provider.home(page, mediaKind)
                        } ?: error("timeout after ${PROVIDER_TIMEOUT_MS}ms")
                        val elapsedMs = providerStartedAt.elapsedNow().inWholeMilliseconds
                        synchronized(stats) {
                            stats += ProviderQueryStat(
                                providerId = provider.providerId,
                                providerName = provider.displayName,
                                success = true,
                                resultCount = providerHits.size,
                                elapsedMs = elapsedMs,
                            )
                        }
                        Log.i(TAG, "Home ok name=${provider.displayName} count=${providerHits.size} ms=$elapsedMs")
                        providerHits
                    } catch (error: Throwable) {
                        val elapsedMs = providerStartedAt.elapsedNow().inWholeMilliseconds
                        synchronized(stats) {
                            stats += ProviderQueryStat(
                                providerId = provider.providerId,
                                providerName = provider.displayName,
                                success = false,
                                resultCount = 0,
                                elapsedMs = elapsedMs,
                                error = error.message,
                            )
                        }
                        Log.w(TAG, "Home fail name=${provider.displayName} err=${error.message}")
                        // An empty list on failure keeps awaitAll from failing, so the hits of the
                        // other providers still get merged.
                        emptyList()
                    }
                }
            }
            .awaitAll()
            .flatten()

        // Grouping runs over the flattened hits of all providers together. The limit is applied
        // after the visibility filter. For example, three providers returning 20 hits each give
        // rawHitCount 60 but at most 24 items.
        val duplicateGroups = DuplicateMatcher.group(hits)
        val items = PlayableContent
            .visible(duplicateGroups.map { DuplicateMatcher.toUnifiedContent(it) })
            .take(limit)
        val elapsedMs = startedAt.elapsedNow().inWholeMilliseconds
        Log.i(TAG, "Unified home done raw=${hits.size} merged=${items.size} ms=$elapsedMs")

        UnifiedHomeResult(
            items = items,
            diagnostics = SearchDiagnostics(
                providersQueried = stats.toList(),
                rawHitCount = hits.size,
                mergedCount = items.size,
                duplicateGroups = duplicateGroups.count { it.hits.size > 1 },
                elapsedMs = elapsedMs,
            ),
        )
    }

    /**
     * A null mediaKind keeps every HOME provider. Providers are called one after another with no
     * timeout, and a provider that throws contributes no sections.
     */
    suspend fun listSections(mediaKind: MediaKind? = null): List<ProviderHomeSection> {
        return registry
            .withCapability(ProviderCapability.HOME)
            .filter { mediaKind == null || mediaKind in it.mediaKinds }
            .flatMap { provider ->
                runCatching { provider.homeSections() }
                    .getOrElse {
                        Log.w(TAG, "Sections fail name=${provider.displayName} err=${it.message}")
                        emptyList()
                    }
            }
    }

    suspend fun loadSection(
        section: ProviderHomeSection,
        page: Int = 1,
        mediaKind: MediaKind? = null,
    ): UnifiedHomeSectionPage? {
        // Null means one of four things: the provider is unknown, it lacks HOME, it threw, or it
        // returned no page.
        val provider = registry.get(section.providerId) ?: return null
        if (ProviderCapability.HOME !in provider.capabilities) return null
        val sectionPage = runCatching { provider.homeSection(section, page) }
            .getOrElse {
                Log.w(TAG, "Section fail name=${provider.displayName} section=${section.name} err=${it.message}")
                // Because getOrElse is inline, this return exits loadSection itself, not just the
                // lambda.
                return null
            }
            ?: return null

        // The policy sees the rows before the mediaKind filter removes any hits.
        ExplicitContentPolicy.observeRows(section.name, sectionPage.rows)
        val rows = sectionPage.rows.map { row ->
            val filteredHits = row.hits.filter { mediaKind == null || it.mediaKind == mediaKind }
            val groups = DuplicateMatcher.group(filteredHits)
            UnifiedHomeRow(
                name = row.name,
                items = PlayableContent.visible(groups.map { DuplicateMatcher.toUnifiedContent(it) }),
                horizontalImages = row.horizontalImages,
            )
        }.filter { it.items.isNotEmpty() }
        Log.i(TAG, "Section ok name=${provider.displayName} section=${section.name} page=$page rows=${rows.size} items=${rows.sumOf { it.items.size }} hasNext=${sectionPage.hasNext}")
        return UnifiedHomeSectionPage(
            section = section,
            page = page,
            rows = rows,
            hasNext = sectionPage.hasNext,
        )
    }

    companion object {
        private const val TAG = "ContentLayer.Home"
        /**
         * Applied separately to each provider's home call in loadHome, not to the whole load.
         */
        private const val PROVIDER_TIMEOUT_MS = 20_000L
    }
}
