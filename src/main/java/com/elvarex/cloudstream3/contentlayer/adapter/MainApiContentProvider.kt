/*
 * Wraps one CloudStream MainAPI so the content layer can search it, page its home and library
 * rows, load details with episodes, read page facts and list playback candidates. Network calls go
 * through guarded, which checks the circuit, applies a remembered domain, runs the call under a
 * timeout and records success or failure in the volatile health fields and the circuit, returning
 * a fallback value on failure. Search responses become hits along one of three paths, chosen by
 * whether SourceProfiles marks the provider as general, as catalog evidence, or neither. General
 * hits also write to the shared KindMemory and MetadataStore. The wrapped api's mainUrl is shared
 * state, switched to a learned domain and back by applyRememberedDomain and dropFailingDomain.
 */
package com.elvarex.cloudstream3.contentlayer.adapter

import com.elvarex.api.Log
import com.elvarex.cloudstream3.AnimeLoadResponse
import com.elvarex.cloudstream3.AnimeSearchResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.MovieLoadResponse
import com.elvarex.cloudstream3.MovieSearchResponse
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.TvSeriesLoadResponse
import com.elvarex.cloudstream3.TvSeriesSearchResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.newTvSeriesSearchResponse
import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.ProviderCircuit
import com.elvarex.cloudstream3.contentlayer.ProviderDetails
import com.elvarex.cloudstream3.contentlayer.ProviderHealth
import com.elvarex.cloudstream3.contentlayer.ProviderHomeRow
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSection
import com.elvarex.cloudstream3.contentlayer.ProviderHomeSectionPage
import com.elvarex.cloudstream3.contentlayer.ProviderSearchHit
import com.elvarex.cloudstream3.contentlayer.cartoons.CartoonLibrarySource
import com.elvarex.cloudstream3.contentlayer.catalog.LibraryRoute
import com.elvarex.cloudstream3.contentlayer.catalog.SectionClassifier
import com.elvarex.cloudstream3.contentlayer.ids.ContentIds
import com.elvarex.cloudstream3.contentlayer.ids.LoadKind
import com.elvarex.cloudstream3.contentlayer.ids.SourceIdentity
import com.elvarex.cloudstream3.contentlayer.metadata.CmsPageFacts
import com.elvarex.cloudstream3.contentlayer.metadata.MetadataStore
import com.elvarex.cloudstream3.contentlayer.metadata.ProviderDomainMemory
import com.elvarex.cloudstream3.contentlayer.model.ContentExternalIds
import com.elvarex.cloudstream3.contentlayer.model.ContentForm
import com.elvarex.cloudstream3.contentlayer.model.ContentMetadata
import com.elvarex.cloudstream3.contentlayer.model.MetaStrength
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import com.elvarex.cloudstream3.contentlayer.model.PlaybackCandidate
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.ProviderEpisodeRef
import com.elvarex.cloudstream3.contentlayer.model.ProviderSection
import com.elvarex.cloudstream3.contentlayer.model.Sourced
import com.elvarex.cloudstream3.contentlayer.normalize.EpisodeSeasonRepair
import com.elvarex.cloudstream3.contentlayer.normalize.KindMemory
import com.elvarex.cloudstream3.contentlayer.normalize.KindResolver
import com.elvarex.cloudstream3.contentlayer.normalize.SiteTitleCleaner
import com.elvarex.cloudstream3.contentlayer.normalize.TitleNormalizer
import com.elvarex.cloudstream3.contentlayer.registry.KnownProviderCapabilities
import com.elvarex.cloudstream3.contentlayer.registry.SourceProfiles
import com.elvarex.cloudstream3.contentlayer.sources.animeslayer.AnimeSlayerParser
import com.elvarex.cloudstream3.contentlayer.sources.common.BuiltInSource
import com.elvarex.cloudstream3.contentlayer.sources.common.RegionalListingSource
import kotlin.coroutines.coroutineContext
import kotlin.time.Clock
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout
import okio.Buffer
import java.util.concurrent.CancellationException

/**
 * Adapts a CloudStream [MainAPI] to [ContentProvider]. Calls are timeout-bounded; provider
 * failures become fallback results and are tracked in [ProviderHealth].
 */
class MainApiContentProvider(
    private val api: MainAPI,
    capabilityOverride: Set<ProviderCapability>? = null,
    /** Fetches a whole page; the timeout is in seconds. */
    private val fetchPage: suspend (url: String, timeoutSec: Long) -> String? = { url, timeoutSec ->
        app.get(url, timeout = timeoutSec).text
    },
    /** Reads at most maxBytes of a page; the timeout is in seconds. */
    private val fetchPageHead: suspend (url: String, maxBytes: Int, timeoutSec: Long) -> String? =
        { url, maxBytes, timeoutSec -> readPageHead(url, maxBytes, timeoutSec) },
) : ContentProvider {
    // The id is the trimmed name, or the class's simple name (else "unknown") when the name is
    // blank, lowercased with each whitespace run turned into one hyphen; for example " My  Source
    // " becomes "my-source". It keys SourceProfiles, ProviderDomainMemory and MetadataStore
    // lookups, and sections or routes carrying a different providerId are refused.
    override val providerId: String = api.name.trim()
        .ifBlank { api::class.simpleName ?: "unknown" }
        .lowercase()
        .replace(Regex("\\s+"), "-")
    // Kept as the raw name, untrimmed, for logs and for the providerName of hits, episodes and
    // candidates.
    override val displayName: String = api.name

    /** Registered as a general source in [SourceProfiles]. */
    private val general: Boolean = SourceProfiles.isGeneral(providerId)

    /** Registered as a catalog-evidence source in [SourceProfiles]. */
    private val evidence: Boolean = SourceProfiles.isCatalogEvidence(providerId)

    // General sources take their kinds from generalKinds, which defaults to TvSeries; other
    // sources map supportedTypes and default to Anime when nothing maps. For example,
    // supportedTypes of Movie and Cartoon give Movie and TvSeries.
    override val mediaKinds: Set<MediaKind> = if (general) {
        generalKinds()
    } else {
        buildSet {
            val types = api.supportedTypes
            // Torrent counts as anime here, alongside Anime, AnimeMovie and OVA.
            if (types.any { it == TvType.Anime || it == TvType.AnimeMovie || it == TvType.OVA || it == TvType.Torrent }) add(
                MediaKind.Anime
            )
            if (TvType.Movie in types) add(MediaKind.Movie)
            if (types.any { it == TvType.TvSeries || it == TvType.Cartoon || it == TvType.AsianDrama }) add(
                MediaKind.TvSeries
            )
        }.ifEmpty { setOf(MediaKind.Anime) }
    }

    // Precedence: the constructor override, then the known-provider table looked up by id and
    // display name, then defaults that depend on whether the api supports downloads.
    override val capabilities: Set<ProviderCapability> =
        capabilityOverride
            ?: KnownProviderCapabilities.forProvider(providerId, displayName)
            ?: KnownProviderCapabilities.defaultCloudStreamCapabilities(api.hasDownloadSupport)

    // Set by markSuccess and reported by health(); volatile so a reader on another thread sees the
    // latest write.
    @Volatile private var lastSuccessAtMs: Long? = null

    // Set by markFailure only; a later success does not clear it.
    @Volatile private var lastFailureAtMs: Long? = null

    // The message of the last counted failure, cleared again by markSuccess.
    @Volatile private var lastError: String? = null
    // Decides in guarded whether a call may run at all; its open state is reported as
    // unavailability.
    private val circuit = ProviderCircuit()

    // A snapshot of the fields above; enabled is always true here, and availability is read from
    // the circuit alone.
    override fun health(): ProviderHealth =
        ProviderHealth(
            providerId = providerId,
            available = !circuit.isOpen(),
            enabled = true,
            lastError = lastError,
            lastSuccessAtMs = lastSuccessAtMs,
            lastFailureAtMs = lastFailureAtMs,
            consecutiveFailures = circuit.consecutiveFailures,
        )

    // Only the circuit is reset; the timestamps and lastError keep their values.
    override fun resetHealth() = circuit.reset()

    // Movie and TvSeries come from supportedTypes, but anime only from main page section names the
    // classifier calls anime. Any exception while reading mainPage or classifying is treated as no
    // anime section.
    private fun generalKinds(): Set<MediaKind> = buildSet {
        val types = api.supportedTypes
        if (TvType.Movie in types) add(MediaKind.Movie)
        if (types.any { it == TvType.TvSeries || it == TvType.Cartoon || it == TvType.AsianDrama }) add(MediaKind.TvSeries)
        // A main page section classified as anime makes the source answer for anime too.
        if (runCatching { api.mainPage.any { SectionClassifier.worldHint(it.name) == MediaKind.Anime } }
                .getOrDefault(false)
        ) add(MediaKind.Anime)
    }.ifEmpty { setOf(MediaKind.TvSeries) }

    // Runs block for one provider operation and returns its value, or fallback when the circuit
    // refuses the call or the block throws or times out. Every network-facing method of this class
    // that is guarded passes through here, so health bookkeeping happens in one place.
    private suspend fun <T> guarded(
        op: String,
        timeoutMs: Long,
        fallback: T,
        /** Whether a failure counts against the provider's health. */
        countsAgainstHealth: Boolean = true,
        block: suspend () -> T,
    ): T {
        // A refused call returns the fallback without touching lastError, the timestamps or the
        // circuit counters.
        if (!circuit.allow()) {
            Log.i(TAG, "Skipped provider=$displayName$op (circuit open)")
            return fallback
        }
        // Runs before every call, but once a domain has been applied it returns at once.
        applyRememberedDomain()
        return try {
            // A timeout throws TimeoutCancellationException, a CancellationException, while the
            // caller is still active, so it falls through to the failure branch below rather than
            // being rethrown.
            val value = withTimeout(timeoutMs) { block() }
            markSuccess()
            // Reports the default and the current mainUrl after each success, so a working domain
            // can be learned.
            ProviderDomainMemory.observe(providerId, defaultMainUrl, api.mainUrl)
            value
        } catch (t: Throwable) {
            // Cancellation of the calling coroutine itself is passed on, not counted as a failure.
            if (t is CancellationException && !coroutineContext.isActive) {
                circuit.onCancelled()
                throw t
            }
            // With countsAgainstHealth false the error is reported to the circuit as a
            // cancellation and lastError and lastFailureAtMs stay unchanged.
            if (countsAgainstHealth) markFailure(t) else circuit.onCancelled()
            Log.w(TAG, "$op failed provider=$displayName err=${t.message}")
            // Every other throwable, errors included, ends here and the caller sees only the
            // fallback.
            fallback
        }
    }

    /** We mutate the wrapped [MainAPI]'s mutable mainUrl. Re-apply a learned domain on first use. */
    @Volatile private var appliedDomain: String? = null

    // Captured at construction, before any remembered domain is applied, so it is both the
    // baseline for spotting a changed mainUrl and the value restored when a domain is dropped.
    private val defaultMainUrl: String = api.mainUrl

    // Switches mainUrl to a learned domain at most once per instance, and only for tracked
    // providers whose mainUrl still equals the construction value.
    private fun applyRememberedDomain() {
        if (appliedDomain != null) return
        if (!ProviderDomainMemory.isTracked(providerId)) return
        val remembered = ProviderDomainMemory.learnedFor(providerId) ?: return
        // Honor a developer-set domain (already overridden) — only auto-apply when unchanged.
        if (api.mainUrl != defaultMainUrl) return
        // The comparison ignores a trailing slash on the current url. When the learned domain
        // already equals it, appliedDomain stays null and this check runs again on the next call.
        if (remembered != api.mainUrl.trimEnd('/')) {
            api.mainUrl = remembered
            appliedDomain = remembered
            Log.i(TAG, "Using remembered domain provider=$displayName url=$remembered")
        }
    }

    /** A remembered domain failed repeatedly in a row: go back to the default domain and forget it. */
    private fun dropFailingDomain() {
        // Only a domain applied by this instance can be dropped.
        val current = appliedDomain ?: return
        // The circuit's consecutive failure count already includes the current failure, since
        // markFailure calls onFailure first; with DOMAIN_FAILURES at 2, the first failure keeps
        // the domain and the second restores the default. A mainUrl changed away from the applied
        // domain is left alone.
        if (circuit.consecutiveFailures < DOMAIN_FAILURES || api.mainUrl.trimEnd('/') != current) return
        api.mainUrl = defaultMainUrl
        appliedDomain = null
        ProviderDomainMemory.forget(providerId)
        Log.w(TAG, "Dropped remembered domain provider=$displayName url=$current")
    }

    // A null search result counts as empty; hits whose kind differs from mediaKind are dropped
    // inside toHit.
    override suspend fun search(query: String, mediaKind: MediaKind): List<ProviderSearchHit> =
        guarded("Search", SEARCH_TIMEOUT_MS, emptyList()) {
            api.search(query).orEmpty().mapNotNull { it.toHit(mediaKind) }
        }

    // Passing no requested kind keeps every convertible hit, whatever its kind.
    override suspend fun searchAllKinds(query: String): List<ProviderSearchHit> =
        guarded("Search(all kinds)", SEARCH_TIMEOUT_MS, emptyList()) {
            api.search(query).orEmpty().mapNotNull { it.toHit(null) }
        }

    // Not guarded: it reads the api's declared main page list without a network call, and index
    // records each section's position in that list.
    override fun homeSections(): List<ProviderHomeSection> =
        if (ProviderCapability.HOME in capabilities && api.hasMainPage) {
            api.mainPage.mapIndexed { index, data ->
                ProviderHomeSection(
                    providerId = providerId,
                    providerName = displayName,
                    name = data.name,
                    data = data.data,
                    horizontalImages = data.horizontalImages,
                    index = index,
                )
            }
        } else {
            emptyList()
        }

    override suspend fun homeSection(
        section: ProviderHomeSection,
        page: Int,
    ): ProviderHomeSectionPage? {
        // The capability and main page checks come before guarded, so a refused section neither
        // runs nor counts against health.
        if (ProviderCapability.HOME !in capabilities || !api.hasMainPage) return null
        // Sections from another provider are answered with null.
        if (section.providerId != providerId) return null
        return guarded("Home section '${section.name}'", PAGE_TIMEOUT_MS, null) {
            val response =
                api.getMainPage(page, MainPageRequest(section.name, section.data, section.horizontalImages))
            // Row names refine the section's kind hint; only an Anime section forces the kind.
            val sectionHint = if (general) SectionClassifier.worldHint(section.name) else null
            val forced = sectionHint?.takeIf { it == MediaKind.Anime }
            val rows =
                response?.items
                    .orEmpty()
                    .map { row ->
                        val hint = if (general) SectionClassifier.worldHint(row.name) ?: sectionHint else null
                        ProviderHomeRow(
                            name = row.name,
                            hits = row.list.mapNotNull { it.toHit(null, rowHint = hint, forced = forced) },
                            horizontalImages = row.isHorizontalImages,
                        )
                    }
            // A null response gives no rows and hasNext false.
            ProviderHomeSectionPage(section = section, page = page, rows = rows, hasNext = response?.hasNext == true)
        }
    }

    override suspend fun libraryPage(
        route: LibraryRoute,
        page: Int,
    ): ProviderHomeSectionPage? {
        if (route.providerId != providerId) return null
        // The synthetic section carries the route's path as data and index -1, as it is not one of
        // the main page sections. Regional listing sources are paged by LibraryPageLoader before
        // the capability check, so they need neither HOME nor a main page, and only a failing
        // first page counts against health.
        val section =
            ProviderHomeSection(
                providerId = providerId,
                providerName = displayName,
                name = route.name,
                data = route.path,
                index = -1,
            )
        // Listing sources page through their own listing instead of the home page.
        (api as? RegionalListingSource)?.let { listing ->
            return guarded(
                "Listing page ${route.key}$page",
                PAGE_TIMEOUT_MS,
                null,
                countsAgainstHealth = page == 1,
            ) { LibraryPageLoader(listing, route, page, section, this@MainApiContentProvider)() }
        }
        // From here on the library page is read through the api's main page paging.
        if (ProviderCapability.HOME !in capabilities || !api.hasMainPage) return null
        return guarded(
            "Library page ${route.key}$page",
            PAGE_TIMEOUT_MS,
            null,
            // Only a failing first page counts against the provider's health.
            countsAgainstHealth = page == 1,
        ) {
            // The path is joined to the current mainUrl, which may be a remembered domain; the
            // trailing slash is trimmed so a path starting with a slash yields a single slash.
            val url = api.mainUrl.trimEnd('/') + route.path
            val response =
                api.getMainPage(page, MainPageRequest(route.name, url, horizontalImages = false))
            val rows =
                response?.items
                    .orEmpty()
                    .map { row ->
                        ProviderHomeRow(
                            name = row.name,
                            hits =
                                row.list.mapNotNull {
                                    // No requested kind or row hint; the route supplies the forced
                                    // kind, the movie flag and the section, so every hit here
                                    // takes the kind given by the route.
                                    it.toHit(
                                        null,
                                        null,
                                        forced = route.kind,
                                        forcedMovie = route.movies,
                                        section = route.section,
                                    )
                                },
                            horizontalImages = row.isHorizontalImages,
                        )
                    }
            // Arguments by position: section, page, rows, hasNext.
            ProviderHomeSectionPage(section, page, rows, response?.hasNext == true)
        }
    }

    // Reads only the first main page section and flattens all of its rows into one list filtered
    // by mediaKind.
    override suspend fun home(
        page: Int,
        mediaKind: MediaKind,
    ): List<ProviderSearchHit> {
        if (ProviderCapability.HOME !in capabilities || !api.hasMainPage) return emptyList()
        // An empty main page list returns empty before any network call.
        val first = api.mainPage.firstOrNull() ?: return emptyList()
        return guarded("Home", PAGE_TIMEOUT_MS, emptyList()) {
            val response =
                api.getMainPage(page, MainPageRequest(first.name, first.data, first.horizontalImages))
            response?.items.orEmpty().flatMap { section -> section.list.mapNotNull { it.toHit(mediaKind) } }
        }
    }

    // Null when DETAILS is missing, when load returns null, or when the call fails or times out.
    override suspend fun details(ref: ProviderContentRef): ProviderDetails? {
        if (ProviderCapability.DETAILS !in capabilities) return null
        return guarded("Details", DETAILS_TIMEOUT_MS, null) {
            api.load(ref.url)?.let { toDetails(it, ref) }
        }
    }

    /** Page-stated facts for general sources that publish them, cached in [MetadataStore]. */
    override suspend fun pageMetadata(ref: ProviderContentRef): ContentMetadata? {
        // Only general sources that SourceProfiles says publish page facts are read.
        if (!general || !SourceProfiles.publishesPageFacts(providerId)) return null
        // A url already parsed is answered from the store without a fetch.
        if (MetadataStore.hasPageFacts(providerId, ref.url)) return MetadataStore.get(providerId, ref.url)
        // The fetch timeout is 8 seconds inside an 8000 ms guard, and a failure here does not
        // count against health.
        val html =
            guarded("Page facts", FACTS_TIMEOUT_MS, null, countsAgainstHealth = false) { fetchPage(ref.url, 8L) }
                ?: return null
        val parsed = CmsPageFacts.parse(providerId, ref.url, html)
        // The parsed facts are stored, then read back so the store's view is returned; the parsed
        // value is used only when the store gives null.
        MetadataStore.remember(providerId, ref.url, parsed)
        return MetadataStore.get(providerId, ref.url) ?: parsed
    }

    /** Page facts from a bounded read of at most [PAGE_HEAD_BYTES] of the page. Regional listing
     *  sources instead report the country and year stated by the source. */
    override suspend fun pageHeadFacts(ref: ProviderContentRef): ContentMetadata? {
        // Regional listing sources take the stated-facts path, whatever their general flag.
        val regional = api as? RegionalListingSource
        if (regional == null) {
            // Same gate as pageMetadata, but the result is parsed from at most PAGE_HEAD_BYTES and
            // is not cached.
            if (!general || !SourceProfiles.publishesPageFacts(providerId)) return null
            val html =
                guarded("Page head facts", FACTS_TIMEOUT_MS, null, countsAgainstHealth = false) {
                    fetchPageHead(ref.url, PAGE_HEAD_BYTES, 8L)
                }
                    ?: return null
            return CmsPageFacts.parse(providerId, ref.url, html)
        }
        // A 16-second guard that never counts against health. Only country and year are kept, each
        // marked as page strength from this provider.
        val stated = guarded("Stated facts", 16_000L, null, countsAgainstHealth = false) { StatedFactsFetcher(regional, ref)() }
            ?: return null
        val country = stated.country?.let { Sourced(it, providerId, MetaStrength.PAGE) }
        val year = stated.year?.let { Sourced(it, providerId, MetaStrength.PAGE) }
        return ContentMetadata(country = country, year = year)
    }

    // Episodes come from a full details load, so DETAILS must also be present or details returns
    // null and this list is empty.
    override suspend fun episodes(ref: ProviderContentRef): List<ProviderEpisodeRef> {
        if (ProviderCapability.EPISODES !in capabilities) return emptyList()
        return details(ref)?.episodes.orEmpty()
    }

    // No network call: one candidate carries the episode's data, and download support needs both
    // the DOWNLOAD capability and the api's own flag.
    override suspend fun playbackSources(episode: ProviderEpisodeRef): List<PlaybackCandidate> {
        if (ProviderCapability.PLAYBACK !in capabilities) {
            Log.w(TAG, "Playback refused for catalog-only provider=$displayName")
            return emptyList()
        }
        return listOf(
            PlaybackCandidate(
                providerId = providerId,
                providerName = displayName,
                data = episode.data,
                supportsDownload = ProviderCapability.DOWNLOAD in capabilities && api.hasDownloadSupport,
            ),
        )
    }

    // Exposes the wrapped api, whose mainUrl this instance may have switched to a remembered
    // domain.
    fun unwrap(): MainAPI = api

    // Null unless the wrapped api also implements CartoonLibrarySource.
    val cartoonLibrary: CartoonLibrarySource?
        get() = api as? CartoonLibrarySource

    /** A hit for one cartoon show known only by its title, url and poster. */
    fun listedCartoonHit(
        title: String,
        url: String,
        poster: String?,
    ): ProviderSearchHit? =
        api.newTvSeriesSearchResponse(title, url, TvType.Cartoon, false) { posterUrl = poster }.toHit(null, null)

    // Converts one search response to a hit, or null when it is unusable or of another kind than
    // requested. General sources are tried first, so a provider marked both general and catalog
    // evidence takes the general path.
    internal fun SearchResponse.toHit(
        requested: MediaKind?,
        rowHint: MediaKind? = null,
        forced: MediaKind? = null,
        forcedMovie: Boolean? = null,
        section: ProviderSection? = null,
    ): ProviderSearchHit? {
        val response = this
        if (general) return toGeneralHit(response, requested, rowHint, forced, forcedMovie, section)
        if (evidence) return toEvidenceHit(response, requested)
        // A response without a type is treated as anime.
        val rawKind = (response.type ?: TvType.Anime).toMediaKind()
        // The requested kind filters only after the raw type is mapped.
        if (requested != null && rawKind != requested) return null
        val rawYear =
            when (response) {
                is AnimeSearchResponse -> response.year
                is MovieSearchResponse -> response.year
                is TvSeriesSearchResponse -> response.year
                else -> null
            }
        // The three parts of classifyTitle fill english, romaji and arabic in that order, and the
        // raw name stays as original and display.
        val (series, en, ar) = TitleNormalizer.classifyTitle(response.name)
        // nativeId is the response id as text, or the url when id is null.
        return ProviderSearchHit(
            providerId = providerId,
            providerName = displayName,
            url = response.url,
            nativeId = response.id?.toString() ?: response.url,
            mediaKind = rawKind,
            titles =
                NormalizedTitles(
                    english = series,
                    romaji = en,
                    arabic = ar,
                    original = response.name,
                    display = response.name,
                ),
            posterUrl = response.posterUrl,
            year =
                TitleNormalizer.extractYear(
                    response.name,
                    rawYear,
                ),
            externalIds = ContentExternalIds(),
            mediaTypeLabel = response.type?.name,
            capabilities = capabilities,
        )
    }

    /** Title key for catalog-evidence sources; the title form follows the response type. */
    private fun evidenceKey(
        title: String,
        type: TvType?,
    ): AnimeSlayerParser.TitleKey? {
        // Movies and anime movies key as MOVIE, OVA as SPECIAL, everything else, a missing type
        // included, as SERIES.
        val form =
            when (type) {
                TvType.AnimeMovie, TvType.Movie -> AnimeSlayerParser.Form.MOVIE
                TvType.OVA -> AnimeSlayerParser.Form.SPECIAL
                else -> AnimeSlayerParser.Form.SERIES
            }
        // A null key makes toEvidenceHit and toDetails skip this title form.
        return AnimeSlayerParser.titleKey(title, form)
    }

    private fun toEvidenceHit(
        response: SearchResponse,
        requested: MediaKind?,
    ): ProviderSearchHit? {
        // Blank names or urls are dropped before any parsing.
        if (response.name.isBlank() || response.url.isBlank()) return null
        val type = response.type ?: TvType.Anime
        val kind = type.toMediaKind()
        if (requested != null && kind != requested) return null
        // The title key fills both english and romaji, and nativeId is the url here, unlike the
        // default path.
        val title = evidenceKey(response.name, type) ?: return null
        return ProviderSearchHit(
            providerId = providerId,
            providerName = displayName,
            url = response.url,
            nativeId = response.url,
            mediaKind = kind,
            titles =
                NormalizedTitles(
                    english = title.key,
                    romaji = title.key,
                    arabic = null,
                    original = response.name,
                    display = response.name,
                ),
            posterUrl = response.posterUrl,
            year = (response as? AnimeSearchResponse)?.year ?: TitleNormalizer.extractYear(response.name, null),
            externalIds = ContentExternalIds(),
            mediaTypeLabel = type.name,
            capabilities = capabilities,
        )
    }

    /**
     * Hit for a general source: the site title is cleaned, the kind comes from the forced kind,
     * remembered kinds or the resolver, and a season may be taken from the url.
     */
    private fun toGeneralHit(
        response: SearchResponse,
        requested: MediaKind?,
        rowHint: MediaKind?,
        forced: MediaKind?,
        forcedMovie: Boolean?,
        section: ProviderSection?,
    ): ProviderSearchHit? {
        // Blank names or urls are dropped before cleaning or any store writes.
        if (response.name.isBlank() || response.url.isBlank()) return null
        // The cleaned title supplies the latin and arabic names, season, dub flag, year and
        // display used below.
        val title = SiteTitleCleaner.clean(response.name)
        // Sources whose otherName carries the title: use it when it names the same season and dub.
        val otherName =
            (api as? BuiltInSource)
                ?.takeIf { it.otherNameIsTitle }
                ?.let { (response as? AnimeSearchResponse)?.otherName?.ifBlank { null } }
        // The other name is used only if it cleans to a latin title with the same season and dub
        // flag as the card title.
        val english =
            otherName?.let { name ->
                SiteTitleCleaner.clean(name).takeIf { cleaned ->
                    cleaned.latin != null &&
                        cleaned.season == title.season &&
                        cleaned.dubbed == title.dubbed
                }
            }
        // Forced kinds are remembered by url so later conversions of the same url, even without
        // forcing, take this kind; a forced Movie is remembered only for sections of PLAY form.
        if (forced == MediaKind.Anime) KindMemory.remember(response.url, MediaKind.Anime)
        if (forced == MediaKind.Movie && section?.form == ContentForm.PLAY) {
            KindMemory.remember(response.url, MediaKind.Movie)
        }
        // Section facts are stored by url whenever the section has a form.
        if (section?.form != null) MetadataStore.rememberSection(providerId, response.url, section)
        // Stored metadata wins; otherwise a section alone still yields metadata listing that
        // section.
        val metadata =
            MetadataStore.get(providerId, response.url)
                ?: section?.let { ContentMetadata(sections = listOf(it)) }
        // Precedence: forced kind, then the kind remembered for this url, then the resolver using
        // the declared type, cleaned title, url, row hint and this provider's kinds.
        val kind =
            forced
                ?: KindMemory.kindOf(response.url)
                ?: KindResolver.resolve(
                    declared = response.type,
                    title = title,
                    url = response.url,
                    rowHint = rowHint,
                    supported = mediaKinds,
                )
        // The page-decided form is used only where SourceProfiles says the page decides shape and
        // metadata exists.
        val evidenceForm =
            if (SourceProfiles.pageDecidesShape(providerId, response.url) && metadata != null) metadata.form else null
        // The kind filter runs after the memory writes above, so those records stay even when this
        // hit is dropped.
        if (requested != null && kind != requested) return null
        val rawYear =
            when (response) {
                is AnimeSearchResponse -> response.year
                is MovieSearchResponse -> response.year
                is TvSeriesSearchResponse -> response.year
                else -> null
            }
        // The url season is consulted only for series, or anime explicitly marked as not a movie.
        val urlSeason =
            if (title.season == null &&
                (kind == MediaKind.TvSeries || (kind == MediaKind.Anime && forcedMovie == false))
            ) {
                // Anime reaches this only when forcedMovie is false, and never when the title
                // already states a season.
                SiteTitleCleaner.seasonFromUrl(response.url)
            } else {
                null
            }
        // A url naming a different title than the card cannot vouch for a season.
        if (urlSeason != null && SiteTitleCleaner.urlNamesOtherTitle(response.url, title)) return null
        // Season 1 is never printed.
        val season = if (urlSeason != null && urlSeason >= 2) "$urlSeason" else null
        // Worked example: display "Show" with url season 3 gives season "3" and display "Show 3",
        // unchanged if the base already ends in " 3". Url season 1 gives season null, so the
        // display stays "Show", yet the hit's season field still gets 1.
        val base = english?.display ?: title.display
        val display = if (season != null && !base.endsWith(" $urlSeason")) "$base $urlSeason" else base

        // Adds the season to a name key, keeping a dub suffix last: with season "2", "show dub"
        // becomes "show s2 dub" and "show" becomes "show s2"; a null name or null season is
        // returned unchanged.
        fun keyed(native: String?): String? =
            if (native == null || season == null) {
                native
            } else if (native.endsWith(" dub")) {
                native.removeSuffix(" dub") + " s" + season + " dub"
            } else {
                native + " s" + season
            }
        // The tmdb value keeps what follows the first slash, so "tv/123" gives 123, and a value
        // without a slash is parsed whole. The season field prefers the title's own season to the
        // url's.
        return ProviderSearchHit(
            providerId = providerId,
            providerName = displayName,
            url = response.url,
            nativeId = SourceIdentity.nativeId(response.url, kind, response.name),
            mediaKind = kind,
            titles =
                NormalizedTitles(
                    english = keyed(english?.latin ?: title.latin),
                    romaji = keyed(title.latin),
                    arabic = keyed(title.arabic),
                    original = response.name,
                    display = display,
                ),
            posterUrl = realPoster(response.posterUrl),
            year = title.year ?: rawYear ?: TitleNormalizer.extractYear(title.display, null),
            externalIds =
                ContentExternalIds(
                    imdbId = metadata?.imdbId?.value,
                    tmdbId = metadata?.tmdbId?.value?.substringAfter('/')?.toIntOrNull(),
                ),
            mediaTypeLabel =
                when {
                    // A movie flag from the route overrides the resolver's label for anime.
                    kind == MediaKind.Anime && forcedMovie == true -> "AnimeMovie"
                    kind == MediaKind.Anime && forcedMovie == false -> "Anime"
                    else -> KindResolver.typeLabel(kind, response.type, title)
                },
            capabilities = capabilities,
            season = title.season ?: urlSeason,
            seasonWord = title.seasonWord && title.kindHint == null,
            metadata = metadata ?: ContentMetadata.EMPTY,
            form = evidenceForm,
        )
    }

    // Builds details from a loaded response; general sources use cleaned titles, filtered posters,
    // a season and stored metadata, and catalog-evidence sources use title keys.
    private fun toDetails(
        response: LoadResponse,
        search: ProviderContentRef,
    ): ProviderDetails {
        val cleaned = if (general) SiteTitleCleaner.clean(response.name) else null
        // Inside this method evidence names the title key, shadowing the Boolean field of the same
        // name.
        val evidence = if (evidence) evidenceKey(response.name, response.type) else null
        // Precedence of names: cleaned title, then evidence key, then classifyTitle.
        val (series, en, ar) =
            when {
                cleaned != null -> Triple(cleaned.latin, cleaned.latin, cleaned.arabic)
                evidence != null -> Triple(evidence.key, evidence.key, null)
                else -> TitleNormalizer.classifyTitle(response.name)
            }
        val base = cleaned?.display ?: response.name
        // Only general sources carry a season: the one on the search ref first, then the cleaned
        // title's.
        val season =
            if (general) {
                search.season ?: cleaned?.season
            } else {
                null
            }
        // The ref keeps its fields but takes this provider's current capabilities. Mal and anilist
        // ids are read from their standard syncData keys first, then from the first key containing
        // "mal" or "anilist" in any case; a value that does not parse as an integer gives null.
        return ProviderDetails(
            ref = search.copy(capabilities = capabilities),
            mediaKind = response.type.toMediaKind(),
            titles =
                NormalizedTitles(
                    english = series,
                    romaji = en,
                    arabic = ar,
                    original = response.name,
                    display = base,
                ),
            posterUrl = if (general) realPoster(response.posterUrl) else response.posterUrl,
            backgroundPosterUrl =
                if (general) {
                    // A placeholder or blank background falls back to the poster, itself filtered
                    // the same way.
                    realPoster(response.backgroundPosterUrl) ?: realPoster(response.posterUrl)
                } else {
                    response.backgroundPosterUrl ?: response.posterUrl
                },
            year = response.year ?: cleaned?.year,
            plot = response.plot,
            tags = response.tags.orEmpty(),
            externalIds =
                ContentExternalIds(
                    malId = response.syncData[LoadResponse.malIdPrefix]?.toIntOrNull()
                        ?: response.syncData.entries
                            .firstOrNull { it.key.contains("mal", ignoreCase = true) }
                            ?.value
                            ?.toIntOrNull(),
                    anilistId = response.syncData[LoadResponse.aniListIdPrefix]?.toIntOrNull()
                        ?: response.syncData.entries
                            .firstOrNull { it.key.contains("anilist", ignoreCase = true) }
                            ?.value
                            ?.toIntOrNull(),
                ),
            episodes =
                let {
                    // Anime episodes are flattened across their groups, carrying each group's type
                    // id. Series episodes without a number are numbered by position from 1, and a
                    // movie becomes one episode numbered 1 with the show's display name.
                    var list: List<ProviderEpisodeRef> =
                        when (response) {
                            is AnimeLoadResponse ->
                                response.episodes.flatMap { (type, episodes) ->
                                    episodes.map { episode ->
                                        ProviderEpisodeRef(
                                            providerId,
                                            displayName,
                                            episode.data,
                                            null,
                                            episode.episode,
                                            episode.season,
                                            // "Episode N" is a provider placeholder.
                                            episode.name.takeUnless {
                                                // A name that only restates the episode number is
                                                // dropped.
                                                SiteTitleCleaner.isBareEpisodeLabel(it, episode.episode)
                                            },
                                            capabilities,
                                            type.id,
                                        )
                                    }
                                }
                            is TvSeriesLoadResponse ->
                                response.episodes.mapIndexed { zero, episode ->
                                    // Episodes without a number are numbered by position.
                                    val number = episode.episode ?: (zero + 1)
                                    // General sources strip the cleaned show title out of each
                                    // episode name.
                                    val name =
                                        if (cleaned != null) {
                                            SiteTitleCleaner.episodeName(episode.name, cleaned)
                                        } else {
                                            episode.name
                                        }
                                    ProviderEpisodeRef(
                                        providerId,
                                        displayName,
                                        episode.data,
                                        null,
                                        number,
                                        episode.season,
                                        // "Episode N" is a provider placeholder, not content.
                                        name.takeUnless {
                                            // The same positional fallback as the number above is
                                            // used, so an unnumbered third episode named "Episode
                                            // 3" loses its name.
                                            SiteTitleCleaner.isBareEpisodeLabel(it, episode.episode ?: (zero + 1))
                                        },
                                        capabilities,
                                    )
                                }
                            is MovieLoadResponse ->
                                listOf(
                                    ProviderEpisodeRef(
                                        providerId,
                                        displayName,
                                        response.dataUrl,
                                        null,
                                        1,
                                        null,
                                        base,
                                        capabilities,
                                    ),
                                )
                            else -> emptyList()
                        }
                    // General sources repair seasons using the ref url, the show's season and the
                    // base title.
                    if (general) list = EpisodeSeasonRepair.repair(list, search.url, season, base)
                    // Carry the show's season onto the episodes when none has one.
                    if (season != null && list.all { it.season == null }) {
                        // For example, season 2 with all seasons null gives every episode season
                        // 2; if any episode already has a season, none is changed.
                        list = list.map { it.copy(season = season) }
                    }
                    list
                },
            mediaTypeLabel = response.type.name,
            // The response class decides the load kind before the raw provider type does.
            loadKind =
                ContentIds.loadKindFor(
                    when (response) {
                        is AnimeLoadResponse -> LoadKind.Anime
                        is TvSeriesLoadResponse -> LoadKind.TvSeries
                        is MovieLoadResponse -> LoadKind.Movie
                        else -> null
                    },
                    response.type,
                ),
            metadata = (if (general) MetadataStore.get(providerId, search.url) else null) ?: ContentMetadata.EMPTY,
        )
    }

    // Every TvType-to-kind mapping in this class goes through MediaKind.fromTvType.
    private fun TvType.toMediaKind(): MediaKind = MediaKind.fromTvType(this)

    // Clears lastError so health shows no error after a success.
    private fun markSuccess() {
        lastSuccessAtMs = Clock.System.now().toEpochMilliseconds()
        circuit.onSuccess()
        lastError = null
    }

    // The circuit counts the failure before dropFailingDomain reads the consecutive count.
    private fun markFailure(t: Throwable) {
        lastFailureAtMs = Clock.System.now().toEpochMilliseconds()
        circuit.onFailure()
        lastError = t.message
        dropFailingDomain()
    }

    companion object {
        /** A remembered domain must fail this many times in a row before we forget it. */
        private const val DOMAIN_FAILURES = 2
        /**
         * Guard timeouts are in milliseconds, while the fetch lambdas take seconds, hence the 8L
         * passed alongside the 8000 ms facts guard.
         */
        private const val SEARCH_TIMEOUT_MS = 14_000L
        private const val PAGE_TIMEOUT_MS = 18_000L
        private const val DETAILS_TIMEOUT_MS = 30_000L
        private const val TAG = "ContentLayer.MainAPI"
        private const val FACTS_TIMEOUT_MS = 8_000L

        /** Upper bound of a page head read. */
        private const val PAGE_HEAD_BYTES = 20_000

        /** Image paths that name placeholder artwork. */
        private val placeholderImage =
            Regex(
                """/(placeholder|no[-_]?image|no[-_]?poster|default[-_]?poster)[^/]*$""",
                RegexOption.IGNORE_CASE,
            )

        /** Reads at most [maxBytes] of the page body; the rest is not fetched. */
        internal suspend fun readPageHead(
            url: String,
            maxBytes: Int,
            timeoutSec: Long,
        ): String? {
            // The response is closed by use when the block ends, whether it returns or throws.
            val response =
                app.get(url, timeout = timeoutSec).okhttpResponse
            response.use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code}")
                // A non-success status has already thrown IllegalStateException, which a caller in
                // guarded turns into a null fallback.
                val source = resp.body.source()
                val head = Buffer()
                // Reads in chunks of up to 8192 bytes until the buffer holds at least maxBytes or
                // the body ends, so the buffer can pass maxBytes by up to 8191 bytes.
                while (head.size < maxBytes && source.read(head, 8192L) != -1L) {
                    // accumulate up to the cap; anything beyond is not fetched at all
                }
                // Returns at most maxBytes bytes decoded as UTF-8, the whole buffer when the body
                // was shorter.
                return head.readUtf8(head.size.coerceAtMost(maxBytes.toLong()))
            }
        }

        /** Null for blank or placeholder artwork. */
        internal fun realPoster(url: String?): String? =
            url?.takeIf {
                // The query is cut off before matching, so a path ending in a segment such as
                // "no-poster.jpg" gives null even with a query, while an ordinary poster path is
                // kept.
                it.isNotBlank() && !placeholderImage.containsMatchIn(it.substringBefore('?'))
            }
    }
}
