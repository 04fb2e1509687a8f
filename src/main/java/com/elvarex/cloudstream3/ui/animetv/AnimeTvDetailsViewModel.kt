package com.elvarex.cloudstream3.ui.animetv

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fasterxml.jackson.core.type.TypeReference
import com.elvarex.api.Log
import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.catalog.ExplicitContentPolicy
import com.elvarex.cloudstream3.contentlayer.details.SeriesFamily
import com.elvarex.cloudstream3.contentlayer.details.UnifiedDetails
import com.elvarex.cloudstream3.contentlayer.model.ContentForm
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.model.UnifiedEpisode
import com.elvarex.cloudstream3.contentlayer.playback.EpisodeSources
import com.elvarex.cloudstream3.contentlayer.schedule.ScheduleTitle
import com.elvarex.cloudstream3.json
import com.elvarex.cloudstream3.mapper
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.ui.WatchType
import com.elvarex.cloudstream3.ui.contentlayer.FallbackRepoLinkGenerator
import com.elvarex.cloudstream3.ui.contentlayer.UnifiedContentHolder
import com.elvarex.cloudstream3.ui.player.ExtractorUri
import com.elvarex.cloudstream3.ui.player.SubtitleData
import com.elvarex.cloudstream3.ui.result.ResultEpisode
import com.elvarex.cloudstream3.ui.wolf.WolfCatalogLabels
import com.elvarex.cloudstream3.ui.wolf.WolfSchedule
import com.elvarex.cloudstream3.ui.wolf.WolfSourcePreference
import com.elvarex.cloudstream3.utils.AppContextUtils.setDefaultFocus
import com.elvarex.cloudstream3.utils.DataStore
import com.elvarex.cloudstream3.utils.DataStore.getSharedPrefs
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.downloader.DownloadObjects
import com.elvarex.cloudstream3.utils.downloader.DownloadQueueManager
import com.elvarex.cloudstream3.utils.downloader.VideoDownloadManager
import com.elvarex.cloudstream3.wolf.account.WolfSync
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.drop
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer

/**
 * Details screen state. Downloads go through the app's download engine so offline episodes are
 * the same files the local player opens.
 */
class AnimeTvDetailsViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableLiveData(AnimeTvDetailsUiState())
    val state: LiveData<AnimeTvDetailsUiState> = _state

    internal var contentKey: String? = null
    internal var details: UnifiedDetails? = null
    private var openedSeason: Int? = null

    /** User's season choice for this title; first = whether a choice was made. */
    private var chosenSeason: Pair<Boolean, Int?> = false to null

    /** Monotonic token: only the newest publish() may set state. */
    private var publishGeneration = 0

    private val _downloadChoices = MutableLiveData<DownloadChoiceSheet?>(null)
    val downloadChoices: LiveData<DownloadChoiceSheet?> = _downloadChoices

    /** Staged links and subtitles for the quality picker. */
    data class DownloadChoiceSheet(
        val episode: UnifiedEpisode,
        val resultEpisode: ResultEpisode,
        val links: List<ExtractorLink>,
        val subs: List<SubtitleData>,
        val resultUrl: String,
        val resultId: Int
    )

    /** Posts download UI updates to the main thread so LiveData.value writes are never off-main. */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Download event observers: live progress + terminal states in the card
    private val onProgress: (Triple<Int, Long, Long>) -> Unit = { (id, done, total) ->
        // Drop late progress for downloads the user already cancelled ([cancelledDownloads]).
        if (id in cancelledDownloads) Unit else patchDownloadUi(id) { item ->
            val pct = if (total > 0) ((done * 100) / total).toInt().coerceIn(0, 100) else item.downloadPercent
            // Counts a download as Done once more than 1 KiB is saved and at most 1 KiB is
            // missing, so a stream whose reported total is slightly off still finishes at 100%.
            // Example: 49,999,000 of 50,000,000 bytes shows Done at 100; 25,000,000 of 50,000,000
            // shows Downloading at 50. A zero or unknown total keeps the row's last percent.
            item.copy(
                downloadState = if (done > 1024 && total > 0 && done + 1024 >= total)
                    AnimeTvDownloadUiState.Done else AnimeTvDownloadUiState.Downloading,
                downloadPercent = if (done > 1024 && total > 0 && done + 1024 >= total) 100 else pct
            )
        }
    }
    /**
     * The order matters. IsPending clears the cancel mark before `cancelled` is read, so a fresh
     * download of a previously cancelled id is not swallowed. A stop with bytes on disk is a
     * pause-like stop: the row goes to None and the id is neither added to nor removed from the
     * failed set.
     */
    private val onStatus: (Pair<Int, VideoDownloadManager.DownloadType>) -> Unit = { (id, type) ->
        // A new download (IsPending) clears the cancel mark for that id.
        if (type == VideoDownloadManager.DownloadType.IsPending) {
            cancelledDownloads.remove(id)
        }
        // Statuses for a cancelled row must not end up in [failedDownloads].
        val cancelled = id in cancelledDownloads
        // A stop counts as a failure only when no bytes were saved; hasSavedBytes() checks the disk.
        val failed = !cancelled && (type == VideoDownloadManager.DownloadType.IsFailed || (type == VideoDownloadManager.DownloadType.IsStopped && !hasSavedBytes(id)))
        if (failed) failedDownloads += id
        else if (type != VideoDownloadManager.DownloadType.IsStopped) failedDownloads -= id

        patchDownloadUi(id) { item ->
            // Waiting for the previous worker: leave the row as it is.
            if (id in requeueWaits) return@patchDownloadUi item
            // A cancelled download can still deliver a late status; force the row back to None.
            if (cancelled) return@patchDownloadUi item.copy(
                downloadState = AnimeTvDownloadUiState.None, downloadPercent = 0)
            when (type) {
                VideoDownloadManager.DownloadType.IsDone -> item.copy(
                    downloadState = AnimeTvDownloadUiState.Done, downloadPercent = 100)
                VideoDownloadManager.DownloadType.IsDownloading, VideoDownloadManager.DownloadType.IsPaused ->
                    item.copy(downloadState = AnimeTvDownloadUiState.Downloading)
                VideoDownloadManager.DownloadType.IsPending ->
                    item.copy(downloadState = AnimeTvDownloadUiState.Queued)
                VideoDownloadManager.DownloadType.IsFailed, VideoDownloadManager.DownloadType.IsStopped ->
                    item.copy(
                        // None (not Failed) when saved bytes exist.
                        downloadState = if (failed) AnimeTvDownloadUiState.Failed else AnimeTvDownloadUiState.None,
                        downloadPercent = 0)
            }
        }
    }
    /** A deleted download clears its id from the failed set so re-download shows "queued", not stale "retry". */
    private val onDeleted: (Int) -> Unit = { id ->
        failedDownloads -= id
        patchDownloadUi(id) { item ->
            item.copy(downloadState = AnimeTvDownloadUiState.None, downloadPercent = 0)
        }
    }

    /**
     * Listeners are the same lambda instances that onCleared removes. drop(1) skips the first
     * emitted schedule version, so patchUpcoming only reacts to later changes.
     */
    init {
        VideoDownloadManager.downloadProgressEvent += onProgress
        VideoDownloadManager.downloadStatusEvent += onStatus
        VideoDownloadManager.downloadDeleteEvent += onDeleted
        // Schedule store changed → overlay the upcoming state onto the current screen without
        // re-fetching details.
        viewModelScope.launch { ContentLayerBootstrap.schedule.version.drop(1).collect { patchUpcoming() } }
    }

    // Pending re-queues waiting for the previous worker of the same id.
    private val requeueWaits = HashMap<Int, Job>()

    /**
     * Any error reading the file info counts as no saved bytes, which turns a stop into a failure.
     */
    private fun hasSavedBytes(id: Int): Boolean =
        try { (VideoDownloadManager.getDownloadFileInfo(getApplication<Application>(), id)?.fileLength ?: 0L) > 0L }
        catch (t: Throwable) { false }

    /** Merged identity for the schedule store, set by buildUiState and read by patchUpcoming. */
    @Volatile
    private var scheduleTitle: ScheduleTitle? = null

    /**
     * These sets are process-wide and synchronized because download events arrive on worker
     * threads and several view-model instances share them.
     */
    companion object {
        private const val TAG = "AnimeTV.Details"
        internal const val EXPANSION_TIMEOUT_MS = 20_000L
        /** Bounded wait for a download id whose previous worker is still running. */
        private const val PREVIOUS_WORKER_WAIT_MS = 120_000L

        /** Progress fraction at which an episode counts as watched. */
        private const val COMPLETE_THRESHOLD = 0.95f

        // Titles already expanded in this process.
        private val expansionTried: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

        // Shared across view-model instances in the same process.
        internal val failedDownloads: MutableSet<Int> = Collections.synchronizedSet(HashSet<Int>())
        /**
         * Download ids the user cancelled. Late progress/status events for them are ignored until
         * a new IsPending for that id clears it.
         */
        internal val cancelledDownloads: MutableSet<Int> = Collections.synchronizedSet(HashSet<Int>())
    }

    /**
     * Titles are passed in the order english, romaji, original, display, with nulls dropped.
     * Detail-level ids and year win over the content's own.
     */
    private fun scheduleTitleOf(u: UnifiedDetails, singleVideo: Boolean): ScheduleTitle =
        WolfSchedule.titleOf(
            u.content,
            listOfNotNull(u.titles.english, u.titles.romaji, u.titles.original, u.titles.display),
            u.year ?: u.content.year,
            u.externalIds.anilistId ?: u.content.externalIds.anilistId,
            u.externalIds.imdbId ?: u.content.externalIds.imdbId,
            u.metadata.country?.value,
            singleVideo)

    /** Upcoming-episode lines for the schedule title, if any. */
    private fun upcomingOf(st: ScheduleTitle?): WolfSchedule.DetailLines? {
        // No schedule title, or no upcoming entry for it, gives no lines.
        val u = WolfSchedule.upcoming(st ?: return null) ?: return null
        return WolfSchedule.detailLines(getApplication<Application>(), u)
    }

    /** Overlays fresh schedule state onto the current body only — no fetch. */
    internal fun patchUpcoming() {
        // The loading state has no body to overlay. A state is only written when the upcoming
        // lines changed.
        val cur = _state.value ?: return
        if (cur.loading) return
        val next = upcomingOf(scheduleTitle)
        if (next != cur.upcoming) _state.value = cur.copy(upcoming = next)
    }

    /**
     * Pending main-thread patches are dropped before unsubscribing, so nothing writes state after
     * clear.
     */
    override fun onCleared() {
        mainHandler.removeCallbacksAndMessages(null)
        VideoDownloadManager.downloadProgressEvent -= onProgress
        VideoDownloadManager.downloadStatusEvent -= onStatus
        VideoDownloadManager.downloadDeleteEvent -= onDeleted
        super.onCleared()
    }

    /** Loads details for the content stored under [key]. */
    fun load(key: String, forceRefresh: Boolean = false) {
        // The key is kept even when the content is missing, so retry() reloads the same key.
        contentKey = key
        val content = UnifiedContentHolder.get(key)
        if (content == null) {
            _state.value = AnimeTvDetailsUiState(loading = false, error = getApplication<Application>()
                .getString(R.string.animetv_content_not_found))
            return
        }
        // A single season ≥2 among the providers is the season to open.
        val definiteSeason = content.providers.mapNotNull { it.season }.distinct().singleOrNull()
        openedSeason = definiteSeason?.takeIf { it >= 2 }
        // Never render synopsis, artwork, or provider choices for a prohibited card.
        if (ExplicitContentPolicy.isProhibited(content)) {
            val ctx = getApplication<Application>()
            _state.value = AnimeTvDetailsUiState(
                loading = false,
                title = content.titles.display,
                error = ctx.getString(R.string.wolf_details_unavailable),
                unavailable = true
            )
            return
        }
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            // Re-resolve so a lost content-cache id heals to a known identity before fetch.
            val input = withContext(Dispatchers.IO) { loadItem(content) }
            if (input.providers.size != content.providers.size || input.id != content.id) {
                Log.i(TAG, "Known sources restored id=${content.id}->${input.id} " +
                    "${content.providers.size}->${input.providers.size}")
            }
            // User-requested retry bypasses the details cache.
            if (forceRefresh) {
                // Forgetting the expansion mark lets a retry run series expansion again.
                AnimeTvContentCache.invalidateDetails(input.id)
                expansionTried -= input.id
            }
            // Paint cached details immediately, then re-fetch unless the cache is fresh.
            val cached = AnimeTvContentCache.getDetails(input.id)
            // When cached details exist but are stale, the cached body stays visible during the
            // refetch instead of a loading screen.
            if (cached == null || forceRefresh) {
                _state.value = AnimeTvDetailsUiState(loading = true, title = input.titles.display)
            } else {
                details = cached.data
                publish(cached.data)
                // A fresh cache only counts when it already covers every provider the content has.
                val cachedProviders = cached.data.content.providers
                    .map { it.providerId }.toSet()
                // Example: cache built from providers {a, b} while the card now lists {a, b, c}
                // means c is new, so the cache is refetched even if it is fresh.
                val hasNewProvider = input.providers
                    .any { it.providerId !in cachedProviders }
                // Fresh cache short-circuits the network refetch.
                if (AnimeTvContentCache.isFresh(cached.fetchedAtMs, ctx) && !hasNewProvider) {
                    Log.i(TAG, "Details served from fresh cache id=${input.id}")
                    expandSeries(input, key)
                    return@launch
                }
            }
            // Fetch off the main thread.
            val fetched = runCatching { withContext(Dispatchers.IO) { loadDetails(input) } }
                .onFailure { Log.w(TAG, "Details failed: ${it.message}") }
                .getOrNull()?.takeIf { it.episodes.isNotEmpty() || it.diagnostics.providersLoaded.isNotEmpty() }

            // On a refresh failure with details already loaded, those details are shown again. Only
            // a cold load without details shows the unavailable body.
            if (fetched == null) {
                // Keep showing a cached copy on refresh failure; only a cold first load shows
                // the unavailable screen.
                val shown = details
                if (shown == null) {
                    _state.value = AnimeTvDetailsUiState(
                        loading = false,
                        title = input.titles.display,
                        plot = ctx.getString(R.string.wolf_details_unavailable),
                        posterUrl = input.posterUrl,
                        unavailable = true)
                } else {
                    publish(shown)
                }
                return@launch
            }
            // Results with failed providers are not cached.
            if (fetched.diagnostics.providersFailed.isEmpty()) {
                AnimeTvContentCache.putDetails(input.id, fetched)
            } else {
                AnimeTvContentCache.invalidateDetails(input.id)
            }
            details = fetched
            publish(fetched)
            Log.i(TAG, "Details refreshed id=${input.id} sources=" +
                sourceChoices(fetched).map { it.providerId })
            expandSeries(input, key)
        }
    }

    private fun expandSeries(content: UnifiedContent, key: String) {
        if (!SeriesFamily.needsExpansion(content)) return
        val queries = SeriesFamily.searchQueries(content)
        // The title is marked as tried only once queries exist, because `&&` stops early on an
        // empty list. Expansion then runs at most once per content id per process.
        if (queries.isEmpty() || !expansionTried.add(content.id)) return
        viewModelScope.launch { expandSeriesJob(queries, content, key) }
    }

    /** Re-fetch details after [load], e.g. from an error-screen retry button. */
    fun retry() {
        contentKey?.let { load(it, forceRefresh = true) }
    }

    internal suspend fun publish(u: UnifiedDetails) {
        // Generation check. If publish A starts, then publish B starts and A finishes last, A sees
        // a newer generation and is dropped, so the older body never overwrites the newer one.
        // Both the increment and the check run on the main dispatcher of viewModelScope.
        val gen = ++publishGeneration
        val built = withContext(Dispatchers.IO) {
            // Remember the identity for sync; failures are ignored.
            runCatching {
                WolfSync.rememberIdentity(
                    parentIdFor(u), AnimeTvCanonicalIds.seriesId(u.content), u.content)
            }
            buildUiState(u)
        }
        // Drop a stale body that lost the race to a newer publish.
        if (gen == publishGeneration) _state.value = built
    }

    private suspend fun buildUiState(u: UnifiedDetails): AnimeTvDetailsUiState {
        val ctx = getApplication<Application>()
        WolfTitleRefs.remember(u.content)
        // Background preparation off the main thread.
        withContext(Dispatchers.IO) { prepareDownloads(ctx, u) }
        val saved = myListSavedIds(u)
        val inMyList = saved.isNotEmpty()
        val sourceOrderPref = WolfSourcePreference.order(ctx, u.content.mediaKind)
        // A movie or formed title with exactly one episode shows as a single video.
        val single = (u.content.mediaKind == MediaKind.Movie || u.form != null) && u.episodes.size == 1
        val mapped = u.episodes.map { ep ->
            val bundle = ContentLayerBootstrap.playbackSelector.sourcesFor(ep, sourceOrderPref)
            val resultEp = primaryResultEpisode(u, ep, sourceProviderId = null)
            val id = resultEp?.id
            // Progress is looked up under both the canonical and the legacy episode id.
            val legacyId = AnimeTvCanonicalIds.legacyEpisodeId(ep)
            val progress = id?.let { AnimeTvCanonicalIds.viewPos(it, legacyId) }
            // A zero duration or missing progress gives 0, so the episode is neither partial nor
            // watched.
            val fraction = if (progress != null && progress.duration > 0) {
                (progress.position.toFloat() / progress.duration.toFloat()).coerceIn(0f, 1f)
            } else 0f
            val canPlay = ep.providers.any { ProviderCapability.PLAYBACK in it.capabilities }
            // First of the two ids that has a download state.
            val dlCandidates = listOfNotNull(id, legacyId).distinct()
            val (dlState, dlPercent) = dlCandidates.firstNotNullOfOrNull { cid ->
                resolveDownloadUi(ctx, cid).takeIf { it.first != AnimeTvDownloadUiState.None }
                    ?.let { cid to it }
            }?.second ?: (AnimeTvDownloadUiState.None to 0)
            val engineDone = dlState == AnimeTvDownloadUiState.Done
            AnimeTvEpisodeUi(
                episode = ep,
                title = if (single) u.titles.display else (ep.name
                    ?: ep.number?.let { ctx.getString(R.string.animetv_episode_title, it) }
                    ?: ctx.getString(R.string.episode)),
                episodeNumber = if (single) null else ep.number,
                progress = fraction,
                positionMs = progress?.position ?: 0L,
                watched = fraction >= COMPLETE_THRESHOLD,
                canPlay = canPlay || engineDone,
                canDownload = canPlay && ep.providers.any {
                    ProviderCapability.DOWNLOAD in it.capabilities ||
                        ProviderCapability.PLAYBACK in it.capabilities },
                resultEpisodeId = id,
                downloadState = dlState,
                downloadPercent = dlPercent,
                sourceCount = bundle.watch.distinctBy { it.providerId }.size,
                downloadSourceCount = downloadRefs(bundle).distinctBy { it.providerId }.size)
        }
        val pick = primaryPick(u, mapped, single)
        val resume = pick?.first
        // Season shown first: user choice, then the resume episode's, then the opened one.
        val seasons = seasonsOf(mapped)
        // Precedence: the user's explicit pick, then the resume episode's season, then the season
        // opened from the card, then the first listed. chosenSeason.first is kept apart from the
        // value because null is a valid pick, the trailing season-less group.
        val selectedSeason = when {
            seasons.isEmpty() -> null
            chosenSeason.first && chosenSeason.second in seasons -> chosenSeason.second
            resume != null && resume.episode.season in seasons -> resume.episode.season
            openedSeason in seasons -> openedSeason
            else -> seasons.first()
        }
        val sources = sourceChoices(u)
        // A saved preference that matches none of the current sources is ignored, which means
        // automatic.
        val preferred = WolfSourcePreference.get(ctx, u.content.mediaKind)
            ?.takeIf { pid -> sources.any { it.providerId == pid } }

        val resumeLabel = when {
            single -> resume?.let { ctx.getString(R.string.wolf_resume_from,
                formatPosition(it.positionMs)) } ?: ctx.getString(R.string.animetv_play)
            pick?.second == true && resume?.episodeNumber != null -> ctx.getString(R.string.wolf_play_next_episode,
                resume.episodeNumber)
            resume?.episodeNumber != null -> ctx.getString(R.string.animetv_resume_episode, resume.episodeNumber)
            resume != null -> ctx.getString(R.string.animetv_hero_resume)
            else -> ctx.getString(R.string.animetv_play)
        }
        val watchedCount = mapped.count { it.watched }

        // Parts are joined with "  ·  ": year, kind or type label, country, episode count and
        // watched count. A plain "Anime" type is left out, and counts are left out for a single
        // video.
        val meta = buildList {
            u.year?.let { add(it.toString()) }
            // Play cards show the Play kind; others keep the catalogue type.
            if (u.form == ContentForm.PLAY || u.content.form == ContentForm.PLAY) {
                add(ctx.getString(R.string.wolf_kind_play))
            } else u.mediaTypeLabel?.takeIf { it.isNotBlank() && it != "Anime" }?.let { add(typeLabel(ctx, it)) }
            u.metadata.country?.value?.takeIf { it.isNotBlank() }?.let { add(it) }
            if (mapped.isNotEmpty() && !single) add(ctx.resources.getQuantityString(
                R.plurals.animetv_episode_count, mapped.size, mapped.size))
            if (watchedCount > 0 && !single) add(ctx.getString(R.string.animetv_watched_count, watchedCount, mapped.size))
        }.joinToString("  ·  ")

        // A background is only used when it differs from both poster URLs.
        val bgUrl = u.backgroundPosterUrl?.takeIf {
            !it.isNullOrBlank() && it != u.posterUrl && it != u.content.posterUrl
        }
        // Merged identity for the schedule store, reused by patchUpcoming.
        WolfSchedule.restore(ctx)
        val title = scheduleTitleOf(u, single)
        scheduleTitle = title

        WolfSchedule.ensureFresh(ctx, listOf(title), "details")
        // Catalog-only: unified providers exist but none advertise source resolution, so
        // every source/play path is disabled rather than erroring after a tap.
        val catalogOnly = mapped.isEmpty() && u.content.providers.isNotEmpty() &&
            u.content.providers.none { ProviderCapability.PLAYBACK in it.capabilities }
        return AnimeTvDetailsUiState(
            loading = false,
            title = u.titles.display,
            metaLine = meta,
            plot = (u.plot?.takeIf { it.isNotBlank() } ?: "").let { plot ->
                if (catalogOnly) {
                    // catalogOnly implies providers is non-empty, so first() has an element.
                    val note = ctx.getString(
                        R.string.wolf_details_catalog_only, u.content.providers.first().providerName)
                    if (plot.isBlank()) note else "$plot\n\n$note"
                } else plot
            },
            posterUrl = u.posterUrl ?: u.content.posterUrl,
            backdropUrl = bgUrl,
            tags = WolfCatalogLabels.genreTags(ctx, u.tags),
            inMyList = inMyList,
            playLabel = resumeLabel,
            episodes = mapped,
            selectedSeason = selectedSeason,
            seasons = seasons,
            sources = sources,
            preferredSource = preferred,
            unavailable = false,
            catalogOnly = catalogOnly,
            isMovie = single,
            upcoming = upcomingOf(title))
    }

    /** Formats a position as h:mm:ss, or m:ss below one hour. */
    private fun formatPosition(ms: Long): String {
        // Example: 3,725,000 ms gives 1:02:05 and 65,000 ms gives 1:05. Negative input shows 0:00.
        // Locale.ROOT keeps ASCII digits.
        val totalSeconds = (ms / 1000L).coerceAtLeast(0L)
        val hours = totalSeconds / 3600L
        val minutes = totalSeconds % 3600L / 60L
        val seconds = totalSeconds % 60L
        if (hours > 0L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
        }
        return String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
    }

    /**
     * Distinct real seasons, ascending; empty when there is at most one. Season-less episodes
     * become a trailing null entry when real seasons also exist.
     */
    private fun seasonsOf(eps: List<AnimeTvEpisodeUi>): List<Int?> {
        // Example: seasons [1, 1, 2, null] give [1, 2, null]. [1, null] gives an empty list, so no
        // season picker is shown for a single real season.
        val nums = eps.map { it.episode.season }.distinct()
        val realSeasons = nums.filterNotNull().sorted()
        if (realSeasons.size <= 1) return emptyList()
        return if (nums.contains(null)) realSeasons + listOf<Int?>(null) else realSeasons
    }

    /** Providers that can play at least one episode, one entry per provider id. */
    internal fun sourceChoices(u: UnifiedDetails): List<WolfSourceChoice> {
        // Entries follow content.providers order and keep only providers with playback on at least
        // one episode.
        val controllable = u.episodes.asSequence()
            .flatMap { it.providers.asSequence() }
            .filter { ProviderCapability.PLAYBACK in it.capabilities }
            .map { it.providerId }
            .toSet()
        return u.content.providers
            .filter { it.providerId in controllable }
            .distinctBy { it.providerId }
            .map { WolfSourceChoice(it.providerId, it.providerName) }
    }

    /** Download refs, or the watch refs when there are none. */
    private fun downloadRefs(b: EpisodeSources) =
        b.download.ifEmpty { b.watch }

    fun selectSeason(season: Int?) {
        // The choice is recorded even when it is not listed yet, so a later publish can honor it.
        chosenSeason = true to season
        val cur = _state.value ?: return
        if (season in cur.seasons && season != cur.selectedSeason) {
            _state.value = cur.copy(selectedSeason = season)
        }
    }

    /** Saves the preferred source for this media kind (null = automatic) and republishes. */
    fun setPreferredSource(providerId: String?) {
        val u = details ?: return
        val ctx = getApplication<Application>()
        WolfSourcePreference.set(ctx, u.content.mediaKind, providerId)
        val name = _state.value?.sources?.firstOrNull { it.providerId == providerId }?.name
        CommonActivity.showToast(
            if (name != null) ctx.getString(R.string.wolf_sources_preferred_saved, name)
            else ctx.getString(R.string.wolf_sources_automatic_saved),
            Toast.LENGTH_SHORT)
        // Republishing refreshes source counts and the preferred marker with the new order.
        viewModelScope.launch { publish(u) }
    }

    /** Sources for one episode row in preference order; [forDownload] uses the download refs. */
    fun episodeSources(item: AnimeTvEpisodeUi, forDownload: Boolean): List<WolfSourceChoice> {
        val u = details ?: return emptyList()
        val primary = ContentLayerBootstrap.playbackSelector.sourcesFor(
            item.episode,
            WolfSourcePreference.order(getApplication<Application>(), u.content.mediaKind))
        val pool = if (forDownload) downloadRefs(primary) else primary.watch
        return pool.distinctBy { it.providerId }
            .map { WolfSourceChoice(it.providerId, it.providerName) }
    }

    /** Localized type name for a media type token; unknown tokens are shown as they are. */
    private fun typeLabel(ctx: Context, token: String): String = when (token) {
        "TvSeries" -> ctx.getString(R.string.tv_series_singular)
        "Movie", "AnimeMovie" -> ctx.getString(R.string.movies_singular)
        "OVA" -> ctx.getString(R.string.ova_singular)
        "AsianDrama" -> ctx.getString(R.string.asian_drama_singular)
        "Documentary" -> ctx.getString(R.string.documentaries_singular)
        "Cartoon" -> ctx.getString(R.string.cartoons_singular)
        else -> token
    }

    /**
     * One combined download state per episode: engine status first, then a recorded failure,
     * then a complete or partial file on disk.
     */
    private fun resolveDownloadUi(ctx: Context, epId: Int): Pair<AnimeTvDownloadUiState, Int> {
        // A cancelled id always shows None, even if a partial or complete file is still on disk.
        if (epId in cancelledDownloads) return AnimeTvDownloadUiState.None to 0
        val st = VideoDownloadManager.downloadStatus[epId]
        val info = VideoDownloadManager.getDownloadFileInfo(ctx, epId)
        // Example: 30 MB written of 120 MB gives 25. A missing file or an unknown total gives 0.
        val percent = if (info != null && info.totalBytes > 0L)
            ((info.fileLength * 100L) / info.totalBytes).toInt().coerceIn(0, 100) else 0
        return when (st) {
            VideoDownloadManager.DownloadType.IsDone -> AnimeTvDownloadUiState.Done to 100
            VideoDownloadManager.DownloadType.IsDownloading, VideoDownloadManager.DownloadType.IsPaused ->
                AnimeTvDownloadUiState.Downloading to percent
            VideoDownloadManager.DownloadType.IsPending -> AnimeTvDownloadUiState.Queued to percent
            else -> when {
                // A recorded failure without a complete file → Retry.
                epId in failedDownloads && !AnimeTvDownloadCompletion.isComplete(info) ->
                    AnimeTvDownloadUiState.Failed to 0
                // A complete file on disk counts as done even without an engine status.
                AnimeTvDownloadCompletion.isComplete(info) -> AnimeTvDownloadUiState.Done to 100
                info?.fileLength ?: 0L > 0L -> AnimeTvDownloadUiState.Downloading to percent
                else -> AnimeTvDownloadUiState.None to 0
            }
        }
    }

    /** Patches the download UI of the rows with [epId]; state is only set when something changed. */
    internal fun patchDownloadUi(epId: Int, transform: (AnimeTvEpisodeUi) -> AnimeTvEpisodeUi) {
        // Download events can fire on worker threads and LiveData.value must be set on the main
        // thread, so off-main calls re-post themselves to mainHandler. onCleared removes these
        // posts.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Download events arrive on worker threads; LiveData must be written on the main thread.
            mainHandler.post { patchDownloadUi(epId, transform) }
            return
        }
        val cur = _state.value ?: return
        var changed = false
        // Every row whose resultEpisodeId matches is patched. State is only written when a
        // transform actually changed a row, so identical events do not notify observers.
        val eps = cur.episodes.map { ui ->
            if (ui.resultEpisodeId == epId) {
                val next = transform(ui)
                if (next != ui) changed = true
                next
            } else ui
        }
        if (changed) _state.value = cur.copy(episodes = eps)
    }

    /** Hero CTA: next-up (or continue partial) first, first playable otherwise. */
    fun playPrimary(activity: Activity?) {
        val cur = _state.value ?: return
        // The fallbacks only apply when there are no details, or when the resume rule finds
        // nothing: the most recent partial, then the first playable row.
        val target = details?.let { primaryPick(it, cur.episodes, cur.isMovie)?.first }
            ?: AnimeTvResumeSelector.pickMostRecentIncomplete(cur.episodes)
            ?: cur.episodes.firstOrNull { it.canPlay }
        target?.let { playEpisode(activity, it) }
    }

    /** Single resume-pick rule so the CTA, the marker and the scroll always agree. */
    private fun primaryPick(
        u: UnifiedDetails, eps: List<AnimeTvEpisodeUi>, movie: Boolean
    ): Pair<AnimeTvEpisodeUi, Boolean>? {
        // The result pairs the chosen row with a flag that is true only when the next-up episode
        // has no resumable position, which selects the "play next episode" label. A partial
        // episode wins over the pointer only when its view position was updated after the pointer.
        // `!==` compares row identity, so the pointer's own row never counts as a competing
        // partial.
        val continueEp = AnimeTvResumeSelector.pickMostRecentIncomplete(eps)
        // Next-up is looked up under the series id and the parent id.
        val pointer = if (movie) null else AnimeTvNextUp.current(
            listOf(AnimeTvCanonicalIds.seriesId(u.content), parentIdFor(u)))
        val next = pointer?.let { p -> eps.firstOrNull { it.resultEpisodeId == p.episodeId && it.canPlay } }
        if (pointer != null && next != null) {
            // A partial on another episode that is newer than the next-up pointer wins.
            if (continueEp != null && continueEp !== next &&
                DataStoreHelper.getViewPosUpdatedAt(continueEp.resultEpisodeId) > pointer.updatedAt
            ) return continueEp to false
            return next to !AnimeTvResumeSelector.isResumable(next.progress, next.positionMs)
        }
        // No next-up pointer: the most recent partial, if any.
        return continueEp?.let { it to false }
    }

    /** Re-reads local episode state (progress, downloads, My List) onto the current details without a fetch. */
    fun refreshLocalEpisodeState() {
        val u = details ?: return
        viewModelScope.launch { publish(u) }
    }

    fun playEpisode(activity: Activity?, item: AnimeTvEpisodeUi, sourceProviderId: String? = null) =
        playEpisode(activity, item.episode, item.resultEpisodeId, sourceProviderId)

    /**
     * Generate links and hand off to the player. Explicit [sourceProviderId] comes from the
     * source picker.
     */
    fun playEpisode(
        activity: Activity?,
        episode: UnifiedEpisode,
        knownId: Int? = null,
        sourceProviderId: String? = null
    ) {
        val u = details ?: return
        viewModelScope.launch {
            AnimeTvDetailRouter.routeEpisode(activity, u, episode, knownId, sourceProviderId)
        }
    }

    /**
     * Downloaded-file URI for [epId] with the stored download info, or null when there is no
     * complete local file.
     */
    private fun buildLocalPlayUri(
        ctx: Context,
        u: UnifiedDetails,
        ep: UnifiedEpisode,
        epId: Int,
        resultEp: ResultEpisode?,
    ): ExtractorUri? {
        // Returns null, so the caller falls back to a download, when the file info is missing or
        // incomplete, there is no app context, no download_info is stored, or the stored entry
        // cannot be decoded.
        val info = VideoDownloadManager.getDownloadFileInfo(ctx, epId) ?: return null
        if (!AnimeTvDownloadCompletion.isComplete(info)) return null
        val meta = CloudStreamApp.context?.let { c ->
            try {
                val key = DataStore.getFolderName("download_info", epId.toString())
                c.getSharedPrefs().getString(key, null)?.let { raw ->
                    val deserializer = runCatching { serializer<DownloadObjects.DownloadedFileInfo>() }.getOrNull()
                        ?: runCatching {
                            json.serializersModule.getContextual(DownloadObjects.DownloadedFileInfo::class)
                        }.getOrNull()
                    val decoded = deserializer?.let { s ->
                        try {
                            json.decodeFromString(s, raw)
                        } catch (e: SerializationException) {
                            logError(e)
                            null
                        } catch (e: Throwable) {
                            null
                        }
                    }
                    decoded ?: mapper.readValue(
                        raw, object : TypeReference<DownloadObjects.DownloadedFileInfo>() {})
                }
            } catch (e: Exception) {
                null
            }
        } ?: return null
        return ExtractorUri(
            uri = info.path,
            name = ep.name ?: resultEp?.name ?: ctx.getString(R.string.downloaded_file),
            basePath = meta.basePath,
            relativePath = meta.relativePath,
            displayName = meta.displayName,
            epId,
            parentId = parentIdFor(u),
            episode = ep.number ?: resultEp?.episode,
            season = ep.season ?: resultEp?.season,
            headerName = u.titles.display,
            tvType = AnimeTvCanonicalIds.tvType(u),
        )
    }

    /** Enqueue a download of [episode]; a completed local file plays instead. */
    fun downloadEpisode(activity: Activity?, episode: UnifiedEpisode, sourceProviderId: String? = null) {
        val u = details ?: return
        viewModelScope.launch {
            val re = primaryResultEpisode(u, episode, sourceProviderId) ?: run {
                CommonActivity.showToast(R.string.animetv_no_playback, Toast.LENGTH_SHORT); return@launch
            }
            // The local-file check needs an Activity. With a null activity the episode is always
            // queued.
            if (activity != null &&
                buildLocalPlayUri(activity, u, episode, re.id, re) != null) {
                playEpisode(activity, episode, re.id)
                return@launch
            }

            // [resultEpisode.apiName] matches metadata.providers[].providerName.
            val providerUrl = u.providers
                .firstOrNull { it.providerName == re.apiName }?.url
                ?: u.providers.firstOrNull()?.url ?: ""
            val parentId = parentIdFor(u)
            // resultId is the title's parent id so downloads group under it. The provider URL
            // falls back to the first provider, then to an empty string.
            val item = DownloadObjects.DownloadQueueItem(
                resultEpisode = re,
                isMovie = AnimeTvCanonicalIds.isMovie(u),
                resultName = u.titles.display,
                tvType = AnimeTvCanonicalIds.tvType(u),
                posterUrl = u.posterUrl,
                apiName = re.apiName,
                resultId = parentId,
                resultUrl = providerUrl)
            queueAfterPreviousWorker(re.id) {
                DownloadQueueManager.addToQueue(item.toWrapper())
                Log.i(TAG, "Queued download episode='${episode.name}' api=${re.apiName}")
            }
        }
    }

    /**
     * Enqueues right away, or waits (bounded) until the previous worker of the same id has left
     * the live queue. On timeout nothing is queued and the row goes back to None.
     */
    private fun queueAfterPreviousWorker(epId: Int, enqueue: () -> Unit) {
        // A second request for the same id cancels the earlier wait, so only the latest enqueue
        // closure can run.
        requeueWaits.remove(epId)?.cancel()
        fun doEnqueue() {
            enqueue()
            patchDownloadUi(epId) { it.copy(
                downloadState = AnimeTvDownloadUiState.Queued, downloadPercent = 0) }
            CommonActivity.showToast(R.string.download_started, Toast.LENGTH_SHORT)
        }
        // Only an id with a live worker has to wait. Any other id is queued right away.
        if (epId !in VideoDownloadManager.currentDownloads.value) {
            doEnqueue()
            return
        }
        Log.i(TAG, "Download id=$epId waits for its previous worker to stop")
        patchDownloadUi(epId) { it.copy(
            downloadState = AnimeTvDownloadUiState.Queued, downloadPercent = 0) }
        requeueWaits[epId] = viewModelScope.launch {
            val gone = withTimeoutOrNull(PREVIOUS_WORKER_WAIT_MS) { waitForGone(epId) }
            // The wait removes its own entry before enqueuing, so a cancel that arrives after this
            // point takes the hard-cancel path. withTimeoutOrNull yields null when
            // PREVIOUS_WORKER_WAIT_MS (2 minutes) passes first.
            requeueWaits.remove(epId)
            if (gone != null) {
                doEnqueue()
            } else {
                Log.w(TAG, "Download id=$epId: previous worker still running; not queued")
                // Back to None so the row is not stuck waiting.
                patchDownloadUi(epId) { it.copy(
                    downloadState = AnimeTvDownloadUiState.None, downloadPercent = 0) }
                CommonActivity.showToast(R.string.wolf_download_try_again, Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Collects links and subtitles, then queues the only link or shows the quality sheet.
     */
    fun downloadEpisodeChooseQuality(
        activity: Activity?,
        episode: UnifiedEpisode,
        sourceProviderId: String? = null
    ) {
        val u = details ?: return
        viewModelScope.launch {
            val re = primaryResultEpisode(u, episode, sourceProviderId) ?: run {
                CommonActivity.showToast(R.string.animetv_no_playback, Toast.LENGTH_SHORT)
                return@launch
            }
            // Already downloaded: nothing to pick.
            if (activity != null &&
                buildLocalPlayUri(activity, u, episode, re.id, re) != null) {
                return@launch
            }
            val providerUrl = u.providers
                .firstOrNull { it.providerName == re.apiName }?.url
                ?: u.providers.firstOrNull()?.url ?: ""
            val parentId = parentIdFor(u)
            val links = ArrayList<ExtractorLink>()
            val subs = ArrayList<SubtitleData>()
            withContext(Dispatchers.IO) { collectLinks(re, links, subs) }
            if (links.isEmpty()) {
                // No links found here: fall back to the quick download path.
                downloadEpisode(activity, episode, sourceProviderId)
                return@launch
            }
            // A single link is queued directly without showing the sheet.
            if (links.size == 1) {
                queueAfterPreviousWorker(re.id) {
                    DownloadQueueManager.addToQueue(
                        DownloadObjects.DownloadQueueItem(
                            resultEpisode = re, isMovie = AnimeTvCanonicalIds.isMovie(u),
                            resultName = u.titles.display,
                            tvType = AnimeTvCanonicalIds.tvType(u),
                            posterUrl = u.posterUrl,
                            apiName = re.apiName, resultId = parentId, resultUrl = providerUrl,
                            links = listOf(links.first()), subs = subs).toWrapper())
                }
                return@launch
            }
            _downloadChoices.value = DownloadChoiceSheet(
                episode = episode, resultEpisode = re, links = links, subs = subs,
                resultUrl = providerUrl, resultId = parentId)
        }
    }

    /** Commit a user quality pick → one download with exactly that link. */
    fun confirmDownloadChoice(index: Int) {
        val sheet = _downloadChoices.value ?: return
        val u = details ?: return
        // An out-of-range index, or missing details, returns early and leaves the sheet open.
        val link = sheet.links.getOrNull(index) ?: return
        queueAfterPreviousWorker(sheet.resultEpisode.id) {
            DownloadQueueManager.addToQueue(
                DownloadObjects.DownloadQueueItem(
                    resultEpisode = sheet.resultEpisode,
                    isMovie = AnimeTvCanonicalIds.isMovie(u),
                    resultName = u.titles.display,
                    tvType = AnimeTvCanonicalIds.tvType(u),
                    posterUrl = u.posterUrl,
                    apiName = sheet.resultEpisode.apiName,
                    resultId = sheet.resultId,
                    resultUrl = sheet.resultUrl,
                    links = listOf(link),
                    subs = sheet.subs).toWrapper())
        }
        _downloadChoices.value = null
    }

    fun clearDownloadChoices() { _downloadChoices.value = null }

    /** Two-step row affordance: ask before deleting a completed file. */
    fun confirmDeleteDownload(activity: Activity?, item: AnimeTvEpisodeUi) {
        val epId = item.resultEpisodeId ?: return
        val act = activity ?: return
        val dialog = AlertDialog.Builder(act)
            .setTitle(R.string.animetv_delete_download_title)
            .setPositiveButton(R.string.delete) { _, _ ->
                // Row-scoped: clears only this episode's state.
                VideoDownloadManager.deleteFilesAndUpdateSettings(
                    act, setOf(epId), viewModelScope) { deleted ->
                    if (epId in deleted) patchDownloadUi(epId) {
                        it.copy(downloadState = AnimeTvDownloadUiState.None, downloadPercent = 0)
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
        dialog.setDefaultFocus()
    }

    /** Active-download cancel gate. */
    fun confirmCancelDownload(activity: Activity?, item: AnimeTvEpisodeUi) {
        val epId = item.resultEpisodeId ?: return
        val act = activity ?: return
        val dialog = AlertDialog.Builder(act)
            .setTitle(R.string.animetv_cancel_download_title)
            .setPositiveButton(R.string.animetv_cancel_download) { _, _ ->
                cancelDownload(act, epId)
            }
            .setNegativeButton(R.string.wolf_keep_downloading, null)
            .show()
        dialog.setDefaultFocus()
    }

    private fun cancelDownload(act: Activity, id: Int) {
        // A row still waiting on its previous worker: abort the pending re-queue so the user's
        // cancel wins.
        requeueWaits.remove(id)?.let {
            it.cancel()
            patchDownloadUi(id) {
                it.copy(downloadState = AnimeTvDownloadUiState.None, downloadPercent = 0)
            }
            CommonActivity.showToast(R.string.wolf_download_cancelled, Toast.LENGTH_SHORT)
            Log.i(TAG, "Cancelled pending re-queue id=$id")
            return
        }
        // Hard cancel: a finished download keeps its files; else the id is marked so late events
        // are dropped, taken out of the queue (a running one is stopped), its row reset and its
        // files deleted.
        viewModelScope.launch { CancelDownloadJob(id, this@AnimeTvDetailsViewModel, act)() }
    }

    // -------- Favorites: parent-id watch state and bookmark --------

    fun toggleMyList() {
        val u = details ?: return
        viewModelScope.launch {
            val saved = myListSavedIds(u)
            // Adding stores the state and bookmark under the parent id only. Removing clears every
            // alias found, including sibling bookmarks matched by URL.
            if (saved.isEmpty()) {
                val parentId = parentIdFor(u)
                DataStoreHelper.setResultWatchState(parentId, WatchType.PLANTOWATCH.internalId)
                val anchor = AnimeTvCanonicalIds.anchor(u.content)?.first ?: u.providers.firstOrNull()
                DataStoreHelper.setBookmarkedData(parentId, DataStoreHelper.BookmarkedData(
                    bookmarkedTime = System.currentTimeMillis(),
                    id = parentId,
                    latestUpdatedTime = System.currentTimeMillis(),
                    name = u.titles.display,
                    url = anchor?.url ?: "",
                    apiName = anchor?.providerName ?: "",
                    type = AnimeTvCanonicalIds.tvType(u),
                    posterUrl = u.posterUrl,
                    year = u.year,
                    plot = u.plot,
                    tags = u.tags,
                ))
            } else {
                // Clear every saved alias.
                saved.forEach { id ->
                    DataStoreHelper.setResultWatchState(id, WatchType.NONE.internalId)
                    DataStoreHelper.deleteBookmarkedData(id)
                }
            }
            // Republishing updates inMyList from storage.
            publish(u)
            WolfSync.noteFavoriteChanged()
        }
    }

    // -------- Mapping helpers --------

    private suspend fun primaryResultEpisode(
        u: UnifiedDetails,
        ep: UnifiedEpisode,
        sourceProviderId: String? = null
    ): ResultEpisode? {
        // First ranked candidate only.
        val candidate = ContentLayerBootstrap.playbackSelector
            .selectAllOrdered(ep, WolfSourcePreference.order(
                getApplication<Application>(), u.content.mediaKind, sourceProviderId))
            .firstOrNull() ?: return null
        // The result episode's parentId is the series id. Its id is replaced by the canonical
        // track id, and the position is read under the canonical or legacy id.
        val parentId = AnimeTvCanonicalIds.seriesId(u.content)
        val mapped = FallbackRepoLinkGenerator
            .toResultEpisode(
                u.titles.display,
                candidate.providerName,
                candidate.data,
                ep.number,
                ep.season,
                ep.name,
                u.posterUrl,
                0,
                parentId,
                AnimeTvCanonicalIds.tvType(u))
        // Canonical episode id and its stored resume position.
        val trackId = AnimeTvCanonicalIds.episodeId(u, ep)
        val pos = AnimeTvCanonicalIds.viewPos(trackId, AnimeTvCanonicalIds.legacyEpisodeId(ep))
        return mapped.copy(
            id = trackId,
            position = pos?.position ?: 0L,
            duration = pos?.duration ?: 0L,
            parentId = parentId)
    }

    private fun parentIdFor(u: UnifiedDetails): Int = AnimeTvCanonicalIds.parentId(u)

    /** Whether [id] has a My List watch state. */
    private fun isSavedInMyList(id: Int): Boolean =
        DataStoreHelper.getResultWatchState(id) != WatchType.NONE

    private fun myListSavedIds(u: UnifiedDetails): List<Int> {
        val direct = AnimeTvCanonicalIds.myListIds(u).filter(::isSavedInMyList)
        // Blank provider URLs are skipped so bookmarks without a URL cannot match. With no URLs at
        // all, no bookmark scan is done.
        val siblingIds = u.providers.map { it.url }.filter { it.isNotBlank() }.toSet()
            .takeIf { it.isNotEmpty() }
            ?.let { urls ->
                DataStoreHelper.getAllBookmarkedData()
                    .filter { it.url in urls }.mapNotNull { it.id }.filter(::isSavedInMyList)
            }
            .orEmpty()
        return (direct + siblingIds).distinct()
    }
}
