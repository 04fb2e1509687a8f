package com.elvarex.cloudstream3.contentlayer.details

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.ProviderDetails
import com.elvarex.cloudstream3.contentlayer.catalog.ExplicitContentPolicy
import com.elvarex.cloudstream3.contentlayer.ids.LoadKind
import com.elvarex.cloudstream3.contentlayer.model.ContentExternalIds
import com.elvarex.cloudstream3.contentlayer.model.ContentForm
import com.elvarex.cloudstream3.contentlayer.model.ContentMetadata
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import com.elvarex.cloudstream3.contentlayer.model.PageShape
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.playback.PlaybackProviderSelector
import com.elvarex.cloudstream3.contentlayer.registry.ContentProviderRegistry
import com.elvarex.cloudstream3.contentlayer.registry.SourceProfiles
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore

/**
 * Loads details from every provider of a unified content item and merges them.
 */
class UnifiedDetailsService(
    private val registry: ContentProviderRegistry = ContentProviderRegistry.shared,
    private val playbackSelector: PlaybackProviderSelector = PlaybackProviderSelector(registry),
    /** How long details wait for a provider's page metadata. */
    private val factsGraceMs: Long = 1_500L,
) {

    companion object {
        private const val TAG = "ContentLayer.Details"

        /** Fallback season for provider episode metadata that has no explicit season. */
        private const val DEFAULT_SEASON = 1

        /** Upper bound on provider pages loaded at once. */
        private const val MAX_PARALLEL_PAGES = 6

        internal fun seriesYear(
            content: UnifiedContent,
            details: List<ProviderDetails>,
        ): Int? = when (content.mediaKind) {
            MediaKind.Movie -> movieYear(content, details)
            // The merged details identity is one series, not a catalogue card:
            // a series whose earliest declared season is S02 or later gets no
            // premiere year instead of a later season's year.
            MediaKind.TvSeries -> {
                // With no providers, the declared season falls back to DEFAULT_SEASON (1).
                val declaredSeason = content.providers.minOfOrNull { it.season ?: DEFAULT_SEASON }
                    ?: DEFAULT_SEASON

                if (declaredSeason >= 2) null
                else {
                    // A provider year menu is valid only if its years partition
                    // the menu. A single default year can be pinned to every
                    // season; keep that page-local data out of this
                    // page-level metadata.
                    val annualYearProviders = details
                        .groupBy { it.ref.providerId }
                        .filterValues { providerDetails ->
                            providerDetails
                                .filter { it.year != null }
                                .distinctBy { it.ref.season ?: DEFAULT_SEASON }
                                .groupBy { it.year }
                                .values
                                .any { it.size >= 2 }
                        }
                        .keys
                    // The year is the earliest among the declared season's details.
                    details
                        .filter {
                            (it.ref.season ?: DEFAULT_SEASON) == declaredSeason &&
                                it.ref.providerId !in annualYearProviders
                        }
                        .mapNotNull { it.year }
                        .minOrNull()
                    // Fall back to the content year only when no provider
                    // was dropped for an ambiguous year menu.
                    ?: (
                        if (annualYearProviders.isEmpty()) content.year else null
                        )
                }
            }
            else -> details.firstNotNullOfOrNull { it.year } ?: content.year
        }

        /**
         * Blocked details carry no providers or episodes, and zeroed diagnostics. The background
         * reuses the catalogue poster.
         */
        private fun blockedDetails(content: UnifiedContent) = UnifiedDetails(
            content = content,
            titles = content.titles,
            posterUrl = content.posterUrl,
            backgroundPosterUrl = content.posterUrl,
            year = content.year,
            plot = null,
            tags = emptyList(),
            mediaTypeLabel = content.mediaTypeLabel,
            externalIds = content.externalIds,
            providers = emptyList(),
            episodes = emptyList(),
            diagnostics = UnifiedDetailsDiagnostics(emptyList(), emptyList(), 0, 0, 0L),
            form = content.form,
        )

        /** Movie versions can disagree; the most frequent year wins, the first listed on ties. */
        internal fun movieYear(
            content: UnifiedContent,
            details: List<ProviderDetails>,
        ): Int? {
            val years = details.mapNotNull { it.year }
            if (years.isEmpty()) return content.year
            val counts = years.groupingBy { it }.eachCount()
            // max() cannot throw here because years is non-empty past the check above.
            val best = counts.values.max()
            // Tie example: years [2019, 2020, 2020, 2019] count two each, and 2019 wins because it
            // is listed first.
            return years.first { counts[it] == best }
        }
    }

    suspend fun load(content: UnifiedContent): UnifiedDetails = coroutineScope {
        val started = TimeSource.Monotonic.markNow()

        Log.i(
            TAG,
            "Loading unified details title='${content.titles.display}' providers=${content.providers.map { "${it.providerName}:s${it.season}" }}",
        )
        // A prohibited title is refused before any provider request is made.
        if (ExplicitContentPolicy.isProhibited(content)) {
            Log.i(TAG, "Details refused prohibited title")
            return@coroutineScope blockedDetails(content)
        }

        // Bounded fan-out: at most MAX_PARALLEL_PAGES provider pages load at once.
        val semaphore = Semaphore(MAX_PARALLEL_PAGES)
        // awaitAll keeps provider order. The first-wins choices below (pivot, poster, plot,
        // loadKind) depend on that order.
        val loaded = content.providers.map { provider ->
            async {
                // Every provider gets a coroutine, but only MAX_PARALLEL_PAGES run loadOne at
                // once. Releasing in finally returns the permit even on failure or cancellation.
                semaphore.acquire()
                try {
                    loadOne(provider)
                } finally {
                    semaphore.release()
                }
            }
        }.awaitAll()
        // Conflict gate: candidates that prove a different work are dropped
        // before anything is unified.
        val primaryRef = content.providers.firstOrNull { it.url.isNotBlank() }
        val successes = withoutConflicting(
            loaded.mapNotNull { it.first },
            primaryRef,
            content.mediaKind,
        )
        // Only providers that failed to load are listed. Sources dropped by the conflict gate
        // appear in neither list, and a name that failed on several refs is listed once.
        val failedProviders = loaded.filter { it.first == null }
            .map { it.second }
            .distinct()

        val providerNames = successes.map { it.ref.providerName }.distinct()

        // A separate source under a shared provider ID is still a separate
        // response set, so general providers are keyed by their URL as well.
        val episodesBySource = buildMap {
            successes.forEach { detail ->
                val sourceKey = if (SourceProfiles.isGeneral(detail.ref.providerId)) {
                    "${detail.ref.providerId}|${detail.ref.url}"
                } else detail.ref.providerId
                // For non-general providers, two successes with the same providerId share a key,
                // so the later one's episodes replace the earlier.
                put(sourceKey, detail.episodes)
                Log.i(
                    TAG,
                    "Episode map provider=${detail.ref.providerName} count=${detail.episodes.size} " +
                        "seasons=${detail.episodes.groupingBy { it.season }.eachCount()} " +
                        "numbers=${detail.episodes.mapNotNull { it.episode }.let { numbers ->
                            if (numbers.isEmpty()) "-" else "${numbers.min()}..${numbers.max()}"
                        }} season=${detail.ref.season} year=${detail.year} caps=${detail.ref.capabilities}",
                )
            }
        }
        val episodes = playbackSelector.mergeEpisodeLists(episodesBySource)

        // A primary exists only when the first ref with a non-blank URL loaded and survived the
        // conflict gate.
        val primary = successes.firstOrNull {
            primaryRef != null &&
                it.ref.providerId == primaryRef.providerId &&
                it.ref.url == primaryRef.url
        }
        val loadKind = primary?.loadKind ?: successes.firstNotNullOfOrNull { it.loadKind }
        // Only the resolved primary page decides the structural shape, and only
        // when its provider may decide it and the shape came from its own page.
        val primaryShape = primary
            ?.takeIf { SourceProfiles.pageDecidesShape(it.ref.providerId, it.ref.url) }
            ?.let { shapeSource ->
                shapeSource.metadata.shape
                    ?.takeIf { it.providerId == shapeSource.ref.providerId }
                    ?.value
            }
        // An episodic primary page loaded as a movie is labelled a series regardless of other
        // evidence.
        val mediaTypeLabel = if (
            primaryShape == PageShape.EPISODIC &&
            loadKind == LoadKind.Movie
        ) "TvSeries" else MediaTypeEvidence.label(
            primary?.mediaTypeLabel ?: successes.firstNotNullOfOrNull { it.mediaTypeLabel } ?: content.mediaTypeLabel,
            loadKind,
            episodes,
        )
        val titles = mergeTitles(content.titles, successes)
        // Page facts of every source are merged here, the primary page first.
        val metadata = (listOfNotNull(primary) + successes)
            .fold(ContentMetadata.EMPTY) { acc, source -> acc.mergedWith(source.metadata) }
        // A tmdbId fact such as "movie/123" yields 123. A value without '/' is parsed whole, and
        // non-numeric text gives null. Ids from base and providers still take precedence over page
        // facts.
        val externalIds = mergeIds(content.externalIds, successes).let { ids ->
            ids.copy(
                imdbId = ids.imdbId ?: metadata.imdbId?.value,
                tmdbId = ids.tmdbId ?: metadata.tmdbId?.value
                    ?.substringAfter('/')?.toIntOrNull(),
            )
        }
        // A form is set only when the primary page is a movie with a single
        // episode and a single-video shape.
        val form = if (
            primary?.loadKind == LoadKind.Movie &&
            episodes.size == 1 &&
            primaryShape == PageShape.SINGLE_VIDEO
        ) {
            (content.form ?: metadata.form ?: ContentForm.SINGLE_VIDEO)
        } else null
        // Adult sections and blank tags are hidden from the shown tags; the full
        // tag list still feeds the explicit-content policy, which can discard
        // the provider payload.
        val tags = successes.flatMap { it.tags }.distinct()
        // Filtering happens before take(8), so hidden tags never use one of the eight slots.
        val safeTags = tags
            .filter { !ExplicitContentPolicy.isAdultSection(it) && it.isNotBlank() }
            .take(8)
        // The duration excludes the policy check and the final log.
        val loadDurationMs = started.elapsedNow().inWholeMilliseconds
        val diagnostics = UnifiedDetailsDiagnostics(
            providersLoaded = providerNames,
            providersFailed = failedProviders,
            rawEpisodeRefs = episodesBySource.values.sumOf { it.size },
            mergedEpisodeCount = episodes.size,
            elapsedMs = loadDurationMs,
        )
        val result = UnifiedDetails(
            content = content,
            titles = titles,
            posterUrl = successes.firstNotNullOfOrNull { it.posterUrl } ?: content.posterUrl,
            backgroundPosterUrl = successes.firstNotNullOfOrNull { it.backgroundPosterUrl }
                ?: successes.firstNotNullOfOrNull { it.posterUrl } ?: content.posterUrl,
            year = seriesYear(content, successes),
            plot = successes.firstNotNullOfOrNull { it.plot },
            tags = safeTags,
            mediaTypeLabel = mediaTypeLabel,
            externalIds = externalIds,
            providers = content.providers,
            episodes = episodes,
            diagnostics = diagnostics,
            loadKind = loadKind,
            metadata = metadata,
            form = form,
        )
        ExplicitContentPolicy.observeTags(
            tags,
            ExplicitContentPolicy.Signals(
                titles = titles,
                year = result.year,
                url = primaryRef?.url,
                ids = externalIds,
                tags = tags,
                plot = result.plot,
                providerId = primaryRef?.providerId,
            ),
        )
        // The check uses the full tag list, not the trimmed shown tags. When prohibited, titles,
        // posters, year and ids are kept, but plot, tags, providers and episodes are emptied.
        if (ExplicitContentPolicy.isProhibited(result.copy(tags = tags))) {
            Log.i(TAG, "Details discarded after plot/tags")
            return@coroutineScope result.copy(
                plot = null,
                tags = emptyList(),
                providers = emptyList(),
                episodes = emptyList(),
            )
        }
        Log.i(
            TAG,
            "Unified details ready title='${titles.display}' episodes=${episodes.size} rawRefs=${diagnostics.rawEpisodeRefs} failed=$failedProviders ms=$loadDurationMs",
        )
        result
    }

    /**
     * Loads one provider's details; its page metadata is fetched in parallel
     * and dropped when slower than [factsGraceMs].
     */
    private suspend fun loadOne(
        provider: ProviderContentRef,
    ): Pair<ProviderDetails?, String> = coroutineScope {
        // An id unknown to the registry is reported as a failed provider by name.
        val instance = registry.get(provider.providerId)
        if (instance == null) {
            Log.w(TAG, "Provider missing id=${provider.providerId}")
            return@coroutineScope null to provider.providerName
        }
        // A provider offering neither details nor episodes counts as failed.
        if (!instance.capabilities.contains(ProviderCapability.DETAILS) &&
            !instance.capabilities.contains(ProviderCapability.EPISODES)
        ) {
            return@coroutineScope null to provider.providerName
        }

        // The ref passed on carries the registered instance's current capabilities, which are
        // logged later in the episode map.
        val capabilityRef = provider.copy(capabilities = instance.capabilities)
        // The page metadata starts before details so both requests overlap. Any failure of it
        // becomes null.
        val metadata = async { runCatching { instance.pageMetadata(capabilityRef) }.getOrNull() }
        val details = runCatching { instance.details(capabilityRef) }
            .onFailure { error -> Log.w(TAG, "Details failed provider=${provider.providerName} err=${error.message}") }
            .getOrNull()

        if (details == null) {
            // Cancelling is required because coroutineScope waits for its children. Without it, a
            // failed provider would still block until its page metadata returned.
            metadata.cancel()
            return@coroutineScope null to provider.providerName
        }
        val facts = withTimeoutOrNull(factsGraceMs) { metadata.await() }
        // withTimeoutOrNull only stops waiting. The async job keeps running, and the enclosing
        // coroutineScope would not return until it finished, so a timed-out fetch must be
        // cancelled here. If the fetch already finished with null, the cancel does nothing.
        if (facts == null) metadata.cancel()
        details.copy(metadata = details.metadata.mergedWith(facts)) to provider.providerName
    }

    /**
     * Drops every candidate whose page facts conflict with the primary one
     * (or with the first candidate when the primary did not load).
     */
    private fun withoutConflicting(
        details: List<ProviderDetails>,
        primary: ProviderContentRef?,
        mediaKind: MediaKind,
    ): List<ProviderDetails> {
        // The pivot is the detail matching the primary ref by provider and URL, else the first
        // loaded one. An empty list is returned unchanged.
        val pivot = details.firstOrNull {
            primary != null && it.ref.providerId == primary.providerId && it.ref.url == primary.url
        } ?: details.firstOrNull() ?: return details
        return details.filter { other ->
            if (other === pivot) return@filter true
            val conflict = pivot.metadata.conflictWith(other.metadata, mediaKind)
            if (conflict != null) {
                Log.w(
                    TAG,
                    "Source dropped provider=${other.ref.providerName} url=${other.ref.url}: $conflict",
                )
            }
            conflict == null
        }
    }

    /**
     * Base titles win field by field, and gaps take the first provider's non-null value.
     */
    private fun mergeTitles(
        base: NormalizedTitles,
        details: List<ProviderDetails>,
    ) = NormalizedTitles(
        english = base.english ?: details.firstNotNullOfOrNull { it.titles.english },
        romaji = base.romaji ?: details.firstNotNullOfOrNull { it.titles.romaji },
        arabic = base.arabic ?: details.firstNotNullOfOrNull { it.titles.arabic },
        original = base.original ?: details.firstNotNullOfOrNull { it.titles.original },
        display = base.display.ifBlank { details.firstNotNullOfOrNull { it.titles.display }.orEmpty() },
    )

    private fun mergeIds(
        base: ContentExternalIds,
        details: List<ProviderDetails>,
    ) = ContentExternalIds(
        malId = base.malId ?: details.firstNotNullOfOrNull { it.externalIds.malId },
        anilistId = base.anilistId ?: details.firstNotNullOfOrNull { it.externalIds.anilistId },
        imdbId = base.imdbId ?: details.firstNotNullOfOrNull { it.externalIds.imdbId },
        tmdbId = base.tmdbId ?: details.firstNotNullOfOrNull { it.externalIds.tmdbId },
    )
}
