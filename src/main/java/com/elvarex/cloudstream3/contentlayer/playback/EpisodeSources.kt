/*
 * Bundles one unified episode with its provider references, sorted into watch, download and
 * catalog-only lists.
 */
package com.elvarex.cloudstream3.contentlayer.playback

import com.elvarex.cloudstream3.contentlayer.model.ProviderEpisodeRef
import com.elvarex.cloudstream3.contentlayer.model.UnifiedEpisode

data class EpisodeSources(
    val episode: UnifiedEpisode,
    val watch: List<ProviderEpisodeRef>,
    val download: List<ProviderEpisodeRef>,
    val catalogOnly: List<ProviderEpisodeRef>,
) {
    /**
     * Download or catalog-only references alone never make an episode playable.
     */
    val playable: Boolean get() = watch.isNotEmpty()
}
