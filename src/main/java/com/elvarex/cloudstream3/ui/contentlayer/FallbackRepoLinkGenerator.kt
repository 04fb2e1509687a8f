/*
 * Plays one episode by racing its provider copies through ProgressiveLinkRace, with each slot
 * wrapping a one-candidate RepoLinkGenerator, and remembers which provider won. Two pieces of
 * state last across calls: selectedIndex, the current winner, and exhausted, the providers that
 * gave no links or that the player rejected. After a playback failure, the caller invokes
 * skipFailedProvider, and the next generateLinks call races only the providers that remain.
 * WolfSourceHealth is told of each failure, and of success through markSelectedPlayed.
 */
package com.elvarex.cloudstream3.ui.contentlayer

import android.util.Log
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.contentlayer.playback.ProgressiveLinkRace
import com.elvarex.cloudstream3.ui.player.ExtractorUri
import com.elvarex.cloudstream3.ui.player.RepoLinkGenerator
import com.elvarex.cloudstream3.ui.player.SubtitleData
import com.elvarex.cloudstream3.ui.player.VideoGenerator
import com.elvarex.cloudstream3.ui.result.ResultEpisode
import com.elvarex.cloudstream3.ui.result.VideoWatchState
import com.elvarex.cloudstream3.ui.wolf.WolfSourceHealth
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import java.util.Collections

/**
 * Content Layer playback fallback.
 * Races the provider candidates of one episode and falls back to the next provider when one fails.
 */
class FallbackRepoLinkGenerator(
    private val candidates: List<ResultEpisode>,
    private val race: ProgressiveLinkRace = ProgressiveLinkRace()
) : VideoGenerator<ResultEpisode>(candidates.firstOrNull()?.let { listOf(it) } ?: emptyList()) {

    // Index into candidates of the last race winner. It is null before any race, during a race and
    // after skipFailedProvider.
    @Volatile
    private var selectedIndex: Int? = null
    // Written from the race's onFailed callback and read by player-facing methods. Nothing removes
    // entries, so an excluded provider stays out for this generator's lifetime.
    private val exhausted = Collections.synchronizedSet(mutableSetOf<Int>())
    override val hasCache: Boolean = true
    override val canSkipLoading: Boolean = true

    // videos holds at most the first candidate, so only index 0 yields an id, whichever provider
    // wins.
    override fun getId(index: Int): Int? = videos.getOrNull(index)?.id

    // Unlike generateLinks, this does not check APIHolder, so it can count providers that a later
    // race will filter out.
    private fun remaining(): List<Int> = candidates.indices.filter { it !in exhausted && it != selectedIndex }

    // Example: with three candidates, winner 0 and candidate 1 exhausted, remaining is [2], so
    // this returns true.
    fun hasFallbackProvider(): Boolean = selectedIndex != null && remaining().isNotEmpty()

    fun markSelectedPlayed() {
        selectedIndex?.let { WolfSourceHealth.markPlayed(candidates[it].apiName) }
    }

    // Returns false when there is no winner. Otherwise it excludes the winner and reports whether
    // another generateLinks call has anything left to race.
    fun skipFailedProvider(): Boolean {
        val failed = selectedIndex ?: return false
        WolfSourceHealth.markFailed(candidates[failed].apiName)
        exhausted += failed
        selectedIndex = null
        if (remaining().isEmpty()) return false
        Log.w(TAG, "Player could not play provider=${candidates[failed].apiName}; falling back")
        return true
    }

    override suspend fun generateLinks(
        clearCache: Boolean,
        sourceTypes: Set<ExtractorLinkType>,
        callback: (Pair<ExtractorLink?, ExtractorUri?>) -> Unit,
        subtitleCallback: (SubtitleData) -> Unit,
        offset: Int,
        isCasting: Boolean
    ): Boolean {
        if (candidates.isEmpty()) {
            Log.w(TAG, "No PLAYBACK candidates supplied")
            return false
        }
        // Cleared first so a failed race leaves no stale winner from an earlier call.
        selectedIndex = null
        // Keeps candidate order. Providers that APIHolder cannot resolve are skipped but not added
        // to exhausted.
        val providerOrder = candidates.indices
            .filter { it !in exhausted }
            .filter { idx ->
                val ok = APIHolder.getApiFromNameNull(candidates[idx].apiName) != null
                if (!ok) Log.w(TAG, "Provider not in CloudStream apiName=${candidates[idx].apiName}")
                ok
            }
        Log.i(TAG, "Playback race order=${providerOrder.map { candidates[it].apiName }} exhausted=${exhausted.size}")
        if (providerOrder.isEmpty()) return false
        val started = System.currentTimeMillis()
        // Slots index providerOrder, not candidates, so the callbacks map back through it. Only
        // Found.Link decides a winner, while subtitles are just forwarded.
        val result = race.run(
            providerOrder.size,
            search = { sourceIdx, emit ->
                val candidate = candidates[providerOrder[sourceIdx]]
                Log.i(TAG, "Trying playback provider=${candidate.apiName} slot=${sourceIdx + 1}/${providerOrder.size}")

                val generator = RepoLinkGenerator(listOf(candidate))
                generator.generateLinks(
                    clearCache,
                    sourceTypes,
                    callback = { pair ->
                        if (pair.first != null || pair.second != null) emit(Found.Link(pair))
                    },
                    subtitleCallback = { subtitle -> emit(Found.Subtitle(subtitle)) },
                    offset = 0,
                    isCasting = isCasting
                )
            },
            isLink = { it is Found.Link },
            deliver = { link ->
                when (link) {
                    is Found.Link -> callback(link.pair)
                    is Found.Subtitle -> subtitleCallback(link.subtitle)
                }
            },
            // A provider that yields no links is excluded from later races
            onFailed = { sourceIdx ->
                val candidateIndex = providerOrder[sourceIdx]
                exhausted += candidateIndex
                WolfSourceHealth.markFailed(candidates[candidateIndex].apiName)
                Log.w(TAG, "Normal playback failure provider=${candidates[candidateIndex].apiName} links=0")
            }
        )
        // Example: with order [0, 2], slot 1 maps to candidate 2.
        val winner = result.winner?.let { providerOrder[it] }
        if (winner == null) {
            Log.w(TAG, "All PLAYBACK providers failed for episode chain ms=${System.currentTimeMillis() - started}")
            return false
        }
        selectedIndex = winner
        Log.i(TAG, "Playback provider selected=${candidates[winner].apiName} links=${result.links} ms=${System.currentTimeMillis() - started}")
        return true
    }

    // Lets links and subtitles share one emit channel while isLink tells them apart.
    private sealed interface Found {
        data class Link(val pair: Pair<ExtractorLink?, ExtractorUri?>) : Found
        data class Subtitle(val subtitle: SubtitleData) : Found
    }

    companion object {
        private const val TAG = "ContentLayer.FallbackPlay"

        /**
         * When episodeNumber is null, the episode becomes index + 1, so index 2 gives 3. The id
         * hashes providerName, data and that number, so it depends on the provider, while parentId
         * defaults to the shared hash of headerName.
         */
        fun toResultEpisode(
            headerName: String,
            providerName: String,
            data: String,
            episodeNumber: Int?,
            season: Int?,
            name: String?,
            poster: String?,
            index: Int,
            parentId: Int = headerName.hashCode(),
            tvType: TvType = TvType.Anime
        ): ResultEpisode = ResultEpisode(
            headerName = headerName,
            name = name,
            poster = poster,
            episode = episodeNumber ?: (index + 1),
            seasonIndex = season,
            season = season,
            data = data,
            apiName = providerName,
            id = (providerName + data + (episodeNumber ?: (index + 1))).hashCode(),
            index = index,
            0L,
            0L,
            null,
            null,
            null,
            tvType = tvType,
            parentId = parentId,
            videoWatchState = VideoWatchState.None
        )
    }
}
