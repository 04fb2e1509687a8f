/*
 * Works out which providers can play or download an episode, and in what order, then asks
 * providers in the registry for playable candidates. Each lookup and selection method starts from
 * orderedPlaybackRefs, so every result follows the same preference order. select returns the first
 * candidate it finds, and selectAllOrdered gathers candidates from every provider.
 * mergeEpisodeLists builds unified episodes from per-provider episode lists by grouping refs on
 * season and episode number.
 */
package com.elvarex.cloudstream3.contentlayer.playback

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.model.PlaybackCandidate
import com.elvarex.cloudstream3.contentlayer.model.ProviderEpisodeRef
import com.elvarex.cloudstream3.contentlayer.model.UnifiedEpisode
import com.elvarex.cloudstream3.contentlayer.registry.ContentProviderRegistry

/**
 * Selects the best [PlaybackCandidate] for a [UnifiedEpisode], preferring [ProviderCapability.PLAYBACK]
 * providers and respecting the preferred provider order.
 */
class PlaybackProviderSelector(
    private val registry: ContentProviderRegistry = ContentProviderRegistry.shared,
) {
    companion object {
        private const val TAG = "ContentLayer.Playback"
    }

    /**
     * Providers missing from preferredProviderIds get rank size+1, so they sort after every listed
     * one. sortedBy is stable, so tied refs keep their episode order. For example, with preference
     * ["a","b"], refs c,b,a become a,b,c.
     */
    fun orderedPlaybackRefs(
        episode: UnifiedEpisode,
        preferredProviderIds: List<String> = emptyList(),
    ): List<ProviderEpisodeRef> {
        val playbackRefs = episode.providers.filter { ProviderCapability.PLAYBACK in it.capabilities }
        if (playbackRefs.isEmpty()) {
            Log.w(
                TAG,
                "No PLAYBACK-capable provider for episode='${episode.name}' " +
                    "catalogOnly=${episode.providers.map { it.providerName }}"
            )
            return emptyList()
        }
        return playbackRefs.sortedBy { ref ->
            val idx = preferredProviderIds.indexOf(ref.providerId)
            if (idx < 0) preferredProviderIds.size + 1 else idx
        }
    }

    fun sourcesFor(
        episode: UnifiedEpisode,
        preferredProviderIds: List<String> = emptyList(),
    ): EpisodeSources {
        // Both watch and download reuse this ordering, so download is an ordered subset of watch.
        // catalogOnly keeps the episode's original order.
        val ordered = orderedPlaybackRefs(episode, preferredProviderIds)
        return EpisodeSources(
            episode = episode,
            watch = ordered,
            download = ordered.filter { ProviderCapability.DOWNLOAD in it.capabilities },
            catalogOnly = episode.providers.filter { ProviderCapability.PLAYBACK !in it.capabilities },
        )
    }

    /** Returns the first playable candidate; tries providers in preference order. */
    suspend fun select(
        episode: UnifiedEpisode,
        preferredProviderIds: List<String> = emptyList(),
    ): PlaybackCandidate? {
        val ordered = orderedPlaybackRefs(episode, preferredProviderIds)
        if (ordered.isEmpty()) {
            return null
        }

        for (ref in ordered) {
            // Refs whose provider is not registered are skipped. Capability is checked again on
            // the registered provider, because it may differ from the capabilities stored on the
            // ref.
            val provider = registry.get(ref.providerId) ?: continue
            if (ProviderCapability.PLAYBACK !in provider.capabilities) {
                continue
            }
            // Only the first candidate from each provider is tried. Providers are queried one
            // after another, and the loop stops at the first non-empty result.
            val candidate = provider.playbackSources(ref).firstOrNull()
            if (candidate != null) {
                Log.i(TAG, "Selected playback provider=${candidate.providerName} download=${candidate.supportsDownload} episode='${episode.name}'")
                return candidate
            }
        }

        Log.w(TAG, "All PLAYBACK providers failed to yield sources for episode='${episode.name}'")
        return null
    }

    /** All candidates across ordered PLAYBACK providers. */
    suspend fun selectAllOrdered(
        episode: UnifiedEpisode,
        preferredProviderIds: List<String> = emptyList(),
    ): List<PlaybackCandidate> {
        val ordered = orderedPlaybackRefs(episode, preferredProviderIds)
        val candidates = mutableListOf<PlaybackCandidate>()
        for (ref in ordered) {
            val provider = registry.get(ref.providerId) ?: continue
            if (ProviderCapability.PLAYBACK !in provider.capabilities) {
                Log.i(TAG, "Skip catalog-only provider=${ref.providerName} for playback list")
                continue
            }
            val sources = provider.playbackSources(ref)
            // A provider that returns nothing is only logged, not treated as an error, and the
            // loop moves on to the next provider.
            if (sources.isEmpty()) {
                Log.w(TAG, "No sources from provider=${ref.providerName} episode='${episode.name}'")
            }
            candidates.addAll(sources)
        }
        Log.i(TAG, "Playback candidate chain episode='${episode.name}' providers=${candidates.map { it.providerName }}")
        return candidates
    }

    fun mergeEpisodeLists(
        byProvider: Map<String, List<ProviderEpisodeRef>>,
    ): List<UnifiedEpisode> {
        val flat = byProvider.values.flatten()
        // Season becomes part of the grouping key only when more than one distinct non-null season
        // exists. With a single season, refs are merged by episode number alone.
        val useSeason = flat.mapNotNull { it.season }.distinct().size > 1

        val grouped = mutableMapOf<Pair<Int?, Int>, MutableList<ProviderEpisodeRef>>()
        val unnumbered = mutableListOf<ProviderEpisodeRef>()

        // The same provider data with the same dub status is kept once, even if it appears under
        // several map keys.
        flat
            .distinctBy { Triple(it.providerId, it.data, it.dubStatusId) }
            .forEach { ref ->
                val epNum = ref.episode
                if (epNum == null) {
                    unnumbered.add(ref)
                    return@forEach
                }
                val season = if (useSeason) ref.season else null
                grouped.getOrPut(season to epNum) { mutableListOf() }.add(ref)
            }

        val numbered = grouped.entries
            .sortedWith(compareBy<Map.Entry<Pair<Int?, Int>, MutableList<ProviderEpisodeRef>>> { it.key.first ?: 0 }.thenBy { it.key.second })
            .map { entry ->
                val epNum = entry.key.second
                // When seasons were not used as a key, the first season found on the group's refs
                // is still reported.
                val season = entry.key.first ?: entry.value.firstNotNullOfOrNull { it.season }
                val name = entry.value.firstNotNullOfOrNull { it.name } ?: "Episode $epNum"
                UnifiedEpisode(
                    number = epNum,
                    season = season,
                    name = name,
                    providers = entry.value,
                )
            }

        if (unnumbered.isEmpty()) {
            return numbered
        }

        // Unnumbered refs: pair them up by their position within each provider's list
        val byProv = unnumbered.groupBy { it.providerId }
        val maxSlots = byProv.values.maxOfOrNull { it.size } ?: 0
        val unnumberedSlots = (0 until maxSlots).map { idx ->
            val refs = byProv.values.mapNotNull { it.getOrNull(idx) }
            UnifiedEpisode(
                number = null,
                name = refs.firstNotNullOfOrNull { it.name } ?: "Episode",
                providers = refs,
            )
        }

        // Unnumbered episodes always come after all numbered ones.
        return numbered + unnumberedSlots
    }
}
