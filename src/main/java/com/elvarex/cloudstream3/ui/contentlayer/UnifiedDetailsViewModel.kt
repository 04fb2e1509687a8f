/*
 * Drives the unified details screen. load resolves a content key through UnifiedContentHolder,
 * asks ContentLayerBootstrap's details service for merged provider details, and publishes each
 * outcome to state as a new UnifiedDetailsUiState. playEpisode depends on an earlier successful
 * load, because it reads the details held in the current state. It builds an ordered provider
 * chain for one episode, wraps it in a FallbackRepoLinkGenerator and opens the player. Both
 * coroutines run on viewModelScope, so they are cancelled when the ViewModel is cleared.
 */
package com.elvarex.cloudstream3.ui.contentlayer

import android.app.Activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.elvarex.api.Log
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.model.UnifiedEpisode
import com.elvarex.cloudstream3.ui.player.GeneratorPlayer
import com.elvarex.cloudstream3.utils.UIHelper

import kotlinx.coroutines.launch

class UnifiedDetailsViewModel : ViewModel() {
    companion object {
        private const val TAG = "ContentLayer.UI.Details"
    }

    private var content: UnifiedContent? = null
    /**
     * Starts from the default UnifiedDetailsUiState. Every update replaces the whole value, except
     * the blocked-play path, which copies it.
     */
    private val _state = MutableLiveData(UnifiedDetailsUiState())
    val state: LiveData<UnifiedDetailsUiState> = _state

    fun load(contentKey: String) {
        val uc = UnifiedContentHolder.get(contentKey)
        // An unknown key is reported at once, without launching a coroutine, and leaves content
        // unchanged.
        if (uc == null) {
            _state.value = UnifiedDetailsUiState(
                isLoading = false,
                message = "Content not found",
                debugText = "Missing unified content session",
            )
            return
        }
        content = uc
        viewModelScope.launch {
            _state.value = UnifiedDetailsUiState(isLoading = true, message = "Loading providers…")
            val title = uc.titles.display
            val providers = uc.providers.map { it.providerName }
            Log.i(TAG, "Details open title='$title' providers=$providers")
            // runCatching routes any exception thrown by the service into onFailure, so either
            // branch takes the screen out of the loading state.
            runCatching { ContentLayerBootstrap.detailsService.load(uc) }
                .onSuccess { details ->
                    val d = details.diagnostics
                    // Example: 3 providers loaded, 24 episodes, 812 ms and one failed provider X
                    // give "Loaded 3 providers, 24 episodes (812ms); failed: X".
                    _state.value = UnifiedDetailsUiState(
                        isLoading = false,
                        details = details,
                        message = "Loaded ${d.providersLoaded.size} providers, ${d.mergedEpisodeCount} episodes " +
                            "(${d.elapsedMs}ms)" + if (d.providersFailed.isNotEmpty()) "; failed: ${d.providersFailed.joinToString()}" else "",
                    )
                    details.episodes.forEach { ep ->
                        Log.i(
                            TAG,
                            "Episode map n=${ep.number} name='${ep.name}' providers=" +
                                ep.providers.map { "${it.providerName}/play=${it.capabilities.contains(ProviderCapability.PLAYBACK)}" },
                        )
                    }
                }
                .onFailure { e ->
                    Log.w(TAG, "Details load failed err=${e.message}")
                    // Replacing the state drops any details from an earlier load, so playEpisode
                    // returns early until a later load succeeds.
                    _state.value = UnifiedDetailsUiState(
                        isLoading = false,
                        message = "Failed: ${e.message}",
                        debugText = e.message,
                    )
                }
        }
    }

    fun playEpisode(activity: Activity?, episode: UnifiedEpisode) {
        // Without loaded details there are no titles or poster to build the chain from, so the tap
        // is ignored silently.
        val details = _state.value?.details ?: return
        viewModelScope.launch {
            val orderedChain = ContentLayerBootstrap.playbackSelector.selectAllOrdered(episode)
            if (orderedChain.isEmpty()) {
                Log.w(
                    TAG,
                    "Play blocked — no PLAYBACK-capable providers for '${episode.name}'",
                )
                // copy keeps the loaded details so the episode list stays usable; only the message
                // changes.
                _state.value = _state.value?.copy(
                    message = "No PLAYBACK-capable provider for this episode (catalog-only sources like AnimeSlayer are skipped)",
                )
                return@launch
            }

            Log.i(
                TAG,
                "Play episode='${episode.name}' chain=${orderedChain.map { it.providerName }}",
            )
            // Each chain entry becomes one result episode whose index is its position in the
            // chain. The generator's list therefore mirrors the selector's order, and the player
            // opens at index 0, the first provider in the chain.
            val resultEpisodes = orderedChain.mapIndexed { idx, chainEntry ->
                FallbackRepoLinkGenerator.toResultEpisode(
                    headerName = details.titles.display,
                    providerName = chainEntry.providerName,
                    data = chainEntry.data,
                    episodeNumber = episode.number,
                    season = episode.season,
                    name = episode.name,
                    poster = details.posterUrl,
                    index = idx,
                )
            }
            val generator = FallbackRepoLinkGenerator(resultEpisodes)
            // With a null activity the chain is still built, but no navigation happens.
            activity?.let {
                UIHelper.navigate(
                    it,
                    R.id.global_to_navigation_player,
                    GeneratorPlayer.newInstance(generator, 0, null),
                )
            }
        }
    }
}
