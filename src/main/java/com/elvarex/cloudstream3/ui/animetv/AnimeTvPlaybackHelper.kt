/*
 * Starts an anime episode on the TV screens, either from a finished local download or from a
 * ranked list of provider links. playContinueWatching turns a card into loaded details (cached
 * when possible), picks an episode with resolveEpisode, and hands both to playEpisode. playEpisode
 * writes a resume header for the series and probes several candidate ids for a complete download.
 * It also plans the next-up episode, and otherwise opens the player with one entry per provider
 * pick, all sharing the canonical id and saved position. Where no details or episode can be had,
 * the user gets a short toast instead of an exception.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.elvarex.api.Log
import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.details.UnifiedDetails
import com.elvarex.cloudstream3.contentlayer.model.UnifiedEpisode
import com.elvarex.cloudstream3.contentlayer.registry.SourceProfiles
import com.elvarex.cloudstream3.ui.contentlayer.FallbackRepoLinkGenerator
import com.elvarex.cloudstream3.ui.player.DownloadFileGenerator
import com.elvarex.cloudstream3.ui.player.ExtractorUri
import com.elvarex.cloudstream3.ui.player.GeneratorPlayer
import com.elvarex.cloudstream3.ui.wolf.WolfSourceHealth
import com.elvarex.cloudstream3.ui.wolf.WolfSourcePreference
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.elvarex.cloudstream3.utils.UIHelper
import com.elvarex.cloudstream3.utils.downloader.DownloadObjects
import com.elvarex.cloudstream3.utils.downloader.VideoDownloadManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts episode playback for the Anime TV screens.
 */
object AnimeTvPlaybackHelper {
    private const val TAG = "AnimeTV.Playback"

    /**
     * Resolves the best resume target for the show and starts playback (local file or generator).
     */
    suspend fun playContinueWatching(activity: Activity, card: AnimeTvCard) {
        val fallback = card.unified
        if (fallback == null) {
            CommonActivity.showToast(R.string.animetv_no_playback, Toast.LENGTH_SHORT)
            return
        }
        // Known source refs are merged in on the IO dispatcher; the enriched content, not the
        // card's own copy, is what gets loaded and cached by id.
        val content = withContext(Dispatchers.IO) {
            WolfTitleRefs.withKnownSources(fallback)
        }
        ContentLayerBootstrap.syncFromCloudStream("animeTvContinuePlay")
        // Cached details are reused; on a miss the loaded result is cached. Cancellation propagates;
        // any other throwable from the load ends with a toast instead of propagating.
        val loaded = try {
            AnimeTvContentCache.getDetails(content.id)?.data
                ?: ContentLayerBootstrap.detailsService.load(content).also {
                    AnimeTvContentCache.putDetails(content.id, it)
                }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "Continue play details failed: ${e.message}")
            CommonActivity.showToast(R.string.animetv_no_playback, Toast.LENGTH_SHORT)
            return
        }
        // Null here means no episode could be chosen at all, which only happens when the loaded
        // list is empty.
        val episode = resolveEpisode(loaded, card)
        if (episode == null) {
            CommonActivity.showToast(R.string.animetv_no_playback, Toast.LENGTH_SHORT)
            return
        }
        // No preferred id is passed, so the local lookup only probes the canonical and legacy ids.
        playEpisode(activity, loaded, episode, null)
    }

    /**
     * Launches [GeneratorPlayer] for [episode]. Uses downloaded files when available, otherwise
     * provider fallback links via [FallbackRepoLinkGenerator].
     */
    suspend fun playEpisode(
        activity: Activity?,
        loaded: UnifiedDetails,
        episode: UnifiedEpisode,
        preferredEpisodeId: Int? = null,
        sourceProviderId: String? = null,
    ) {
        // Without an activity nothing happens, not even a toast.
        activity ?: return
        val resumeRootId = AnimeTvCanonicalIds.seriesId(loaded.content)
        // The canonical anchor is only used when a general source is attached and it has a URL;
        // otherwise the first provider with a URL is taken.
        val resumeProvider = AnimeTvCanonicalIds.anchor(loaded.content)?.first?.takeIf { anchor ->
            loaded.content.providers.any { SourceProfiles.isGeneral(it.providerId) } && anchor.url.isNotBlank()
        } ?: loaded.content.providers.firstOrNull { it.url.isNotBlank() }
            ?: loaded.providers.firstOrNull { it.url.isNotBlank() }
        // The same type is reused for the resume header, the local file entry and every streamed
        // entry.
        val tvType = AnimeTvCanonicalIds.tvType(loaded)
        // With no provider URL the header is skipped but playback still goes ahead.
        if (resumeProvider != null) {
            AnimeTvCanonicalIds.ensureResumeHeader(
                resumeRootId,
                resumeProvider.providerName,
                resumeProvider.url,
                loaded.titles.display,
                loaded.posterUrl,
                tvType,
            )
        }
        val showCanonicalId = AnimeTvCanonicalIds.episodeId(loaded, episode)
        val showLegacyId = AnimeTvCanonicalIds.legacyEpisodeId(episode)
        AnimeTvCanonicalIds.viewPos(showCanonicalId, showLegacyId)
        // Candidates are tried canonical, then legacy, then preferred; distinct stops one id being
        // probed twice. For example, canonical 42, legacy 42 and preferred 7 probe 42 and then 7,
        // and the first with a complete download wins.
        val localFileId = listOfNotNull(
            showCanonicalId,
            showLegacyId,
            preferredEpisodeId,
        ).distinct().firstOrNull { id -> buildLocalPlayUri(activity, loaded, episode, id, resumeRootId) != null }
        // Next-up is planned before choosing between local and streamed playback, so both paths
        // get it.
        AnimeTvNextUp.plan(loaded, episode, resumeRootId, listOfNotNull(showCanonicalId, localFileId))
        if (localFileId != null) {
            // The URI is built again because the search above kept only the id; if it comes back
            // null the code falls through to streaming.
            val localUri = buildLocalPlayUri(activity, loaded, episode, localFileId, resumeRootId)
            if (localUri != null) {
                Log.i(TAG, "Playing local download id=$localFileId canonical=$showCanonicalId")
                UIHelper.navigate(
                    activity,
                    R.id.global_to_navigation_player,
                    GeneratorPlayer.newInstance(DownloadFileGenerator(listOf<ExtractorUri>(localUri)), 0),
                )
                return
            }
        }
        // The order comes from the saved preference for this media kind, with the explicit
        // provider id passed when a caller chose one.
        val providerOrder = WolfSourcePreference.order(
            context = activity,
            world = loaded.content.mediaKind,
            explicit = sourceProviderId,
        )
        // Picks come out in preference order, then healthy sources are moved ahead using provider
        // name and id as keys.
        val picks = ContentLayerBootstrap.playbackSelector.selectAllOrdered(episode, providerOrder)
            .let { WolfSourceHealth.healthyFirst(it, { c -> c.providerName }, { c -> c.providerId }, providerOrder) }
        if (picks.isEmpty()) {
            CommonActivity.showToast(R.string.animetv_no_playback, Toast.LENGTH_SHORT)
            return
        }
        // Each pick becomes one player entry, with its index keeping the ranking. The copy gives
        // every entry the canonical id and its stored position and duration, defaulting to 0, so
        // resume progress is shared whichever link plays.
        val resultEpisode = picks.mapIndexed { index, c ->
            FallbackRepoLinkGenerator.toResultEpisode(
                headerName = loaded.titles.display,
                providerName = c.providerName,
                data = c.data,
                episodeNumber = episode.number,
                season = episode.season,
                name = episode.name,
                poster = loaded.posterUrl,
                index = index,
                parentId = resumeRootId,
                tvType = tvType,
            ).copy(
                id = showCanonicalId,
                position = DataStoreHelper.getViewPos(showCanonicalId)?.position ?: 0L,
                duration = DataStoreHelper.getViewPos(showCanonicalId)?.duration ?: 0L,
                parentId = resumeRootId,
            )
        }
        // The player starts at index 0, the highest-ranked pick.
        UIHelper.navigate(
            activity,
            R.id.global_to_navigation_player,
            GeneratorPlayer.newInstance(FallbackRepoLinkGenerator(resultEpisode), 0, null),
        )
    }

    /** Picks the episode to play: continue-watching target first, otherwise first available. */
    private suspend fun resolveEpisode(loaded: UnifiedDetails, card: AnimeTvCard): UnifiedEpisode? {
        // Null seasons are ignored, so seasons [1, 1, 2] count as two and make this true, while
        // [1, null] counts as one.
        val hasMultipleSeasons = loaded.episodes
            .mapNotNull { it.season }
            .distinct()
            .size > 1

        val series = card.resumeEpisode
        // Match season+episode when the card carries a season. A bare number match is only
        // trusted when the episode list has a single season, where numbers can't repeat.
        if (series != null) {
            // When the card has no season, any season with the matching number is accepted.
            val episodeBySeries = loaded.episodes.firstOrNull { candidate ->
                candidate.number == series && (card.resumeSeason == null || candidate.season == card.resumeSeason)
            }
            val episodeByNumber = if (episodeBySeries != null) {
                null
            } else {
                // For example, resuming episode 3 with seasons 1 and 2 present and no season match
                // yields nothing here, because episode 3 may exist in both.
                val byNumber = loaded.episodes.firstOrNull { it.number == series }
                if (hasMultipleSeasons) {
                    null
                } else {
                    byNumber
                }
            }
            (episodeBySeries ?: episodeByNumber)
        } else {
            null
        }?.let { return it }

        // Each episode is wrapped as a UI item so the resume selector can rank it. Progress is
        // position over duration, clamped to 0..1, so 30000 of 60000 ms gives 0.5, and a zero
        // duration gives 0.
        val episodesList = loaded.episodes.map { episode ->
            val canonicalId = AnimeTvCanonicalIds.episodeId(loaded, episode)
            val interactions = AnimeTvCanonicalIds.viewPos(
                canonicalId,
                AnimeTvCanonicalIds.legacyEpisodeId(episode),
            )
            val progress = if (interactions != null && interactions.duration > 0L) {
                (interactions.position.toFloat() / interactions.duration.toFloat()).coerceIn(0f, 1f)
            } else {
                0f
            }
            // An item counts as watched once its progress reaches the selector's completion
            // threshold.
            AnimeTvEpisodeUi(
                episode = episode,
                title = episode.name ?: episode.number?.let { "Episode $it" } ?: "Episode",
                episodeNumber = episode.number,
                progress = progress,
                positionMs = interactions?.position ?: 0L,
                watched = progress >= AnimeTvResumeSelector.COMPLETE_THRESHOLD,
                canPlay = true,
                canDownload = false,
                resultEpisodeId = canonicalId,
            )
        }

        // An exact match on the stored resume id comes before any progress-based choice.
        card.resumeEpisodeId?.let { resumeId ->
            episodesList
                .firstOrNull { item -> item.resultEpisodeId == resumeId }
                ?.episode
                ?.let { return it }
        }

        // Failing that, the selector's most recent unfinished episode is used.
        AnimeTvResumeSelector.pickMostRecentIncomplete(episodesList)?.episode?.let { return it }

        // Last resort is the first listed episode, which is null only for an empty list.
        return loaded.episodes.firstOrNull()
    }

    /**
     * Builds a playable URI for the download stored under epId, returning null as soon as the
     * file, its completion check or its saved download info is missing.
     */
    private fun buildLocalPlayUri(
        ctx: Context,
        loaded: UnifiedDetails,
        episode: UnifiedEpisode,
        epId: Int,
        resumeRootId: Int,
    ): ExtractorUri? {
        // Only downloads the downloader reports as complete are played from disk.
        val fileInfo = VideoDownloadManager.getDownloadFileInfo(ctx, epId) ?: return null
        if (!AnimeTvDownloadCompletion.isComplete(fileInfo)) return null
        // Saved download info is read under the "download_info" key with the id as a string;
        // without it the file is not played.
        val info = CloudStreamApp.getKey<DownloadObjects.DownloadedFileInfo>("download_info", epId.toString())
            ?: return null
        // The position is looked up by the download id first, then by the canonical id, and it is
        // only used in the log line below.
        val viewPos = DataStoreHelper.getViewPos(epId)
            ?: DataStoreHelper.getViewPos(AnimeTvCanonicalIds.episodeId(loaded, episode))
        return ExtractorUri(
            fileInfo.path,
            episode.name ?: ctx.getString(R.string.downloaded_file),
            info.basePath,
            info.relativePath,
            info.displayName,
            epId,
            resumeRootId,
            episode.number,
            episode.season,
            loaded.titles.display,
            AnimeTvCanonicalIds.tvType(loaded),
        ).also {
            if (viewPos != null) {
                Log.i(
                    TAG,
                    "Local resume id=$epId pos=${viewPos.position}/${viewPos.duration}",
                )
            }
        }
    }
}
