/*
 * Derives a content item's provider roles by filtering its provider references on their declared
 * capabilities. One reference can land in several lists, and each list keeps the order of
 * providers.
 */
@file:JvmName("EpisodeSourcesKt")

package com.elvarex.cloudstream3.contentlayer.playback

import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

fun UnifiedContent.providerRoles(): ProviderRoles {
    val details = providers.filter { ProviderCapability.DETAILS in it.capabilities }
    val episodes = providers.filter { ProviderCapability.EPISODES in it.capabilities }
    val playback = providers.filter { ProviderCapability.PLAYBACK in it.capabilities }
    // Download also requires PLAYBACK, so every download reference appears in playback too, and a
    // DOWNLOAD-only reference appears in neither list.
    val download = providers.filter {
        ProviderCapability.PLAYBACK in it.capabilities &&
            ProviderCapability.DOWNLOAD in it.capabilities
    }
    return ProviderRoles(details, episodes, playback, download)
}
