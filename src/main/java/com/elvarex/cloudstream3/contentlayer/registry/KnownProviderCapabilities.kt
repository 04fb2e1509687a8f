/*
 * Maps a provider id and display name to a declared capability set: two hardcoded families get
 * fixed sets and anything else yields null. A separate builder gives the generic CloudStream
 * default. Keys are normalized before matching.
 */
package com.elvarex.cloudstream3.contentlayer.registry

import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.sources.common.WolfBuiltInSources

/**
 * Known providers and declared capabilities for registry setup.
 */
object KnownProviderCapabilities {

    private val animeSlayerIds = setOf("animeslayer", "anime slayer", "anime-slayer")

    fun forProvider(providerId: String, displayName: String): Set<ProviderCapability>? {
        val pidKey = normalizeKey(providerId)
        val nameKey = normalizeKey(displayName)

        // Checked first, by id or display name, so it wins over the built-in check; this set omits
        // episodes, playback and download.
        if (pidKey in animeSlayerIds || nameKey in animeSlayerIds) {
            return setOf(
                ProviderCapability.SEARCH,
                ProviderCapability.HOME,
                ProviderCapability.DETAILS,
            )
        }
        // Only the normalized id is consulted here, not the display name.
        if (WolfBuiltInSources.isBuiltIn(pidKey)) {
            return setOf(
                ProviderCapability.SEARCH,
                ProviderCapability.DETAILS,
                ProviderCapability.EPISODES,
                ProviderCapability.PLAYBACK,
                ProviderCapability.DOWNLOAD,
            )
        }
        // Null means there is no known entry, leaving the choice to the caller.
        return null
    }

    fun defaultCloudStreamCapabilities(hasDownloadSupport: Boolean): Set<ProviderCapability> {
        val base = mutableSetOf(
            ProviderCapability.SEARCH,
            ProviderCapability.HOME,
            ProviderCapability.DETAILS,
            ProviderCapability.EPISODES,
            ProviderCapability.PLAYBACK,
        )
        if (hasDownloadSupport) {
            base += ProviderCapability.DOWNLOAD
        }
        return base
    }

    /**
     * Example: "  Anime_Slayer " is trimmed, lowercased and has its underscore swapped to give
     * "anime-slayer"; runs of whitespace collapse to one space.
     */
    private fun normalizeKey(raw: String): String {
        return raw.trim()
            .lowercase()
            .replace('_', '-')
            .replace(Regex("\\s+"), " ")
    }
}
