package com.elvarex.cloudstream3.contentlayer.details

import com.elvarex.cloudstream3.contentlayer.model.UnifiedEpisode

/**
 * Playback ordering of [UnifiedEpisode]s for the unified shell.
 *
 * When no episode carries a season, every episode is keyed by its number alone.
 */
object EpisodeOrder {

    private data class Key(val season: Int, val number: Int) : Comparable<Key> {
        override fun compareTo(other: Key): Int =
            compareValuesBy(this, other, { it.season }, { it.number })
    }

    /**
     * The episode that plays directly after [current] in playback order —
     * season first, then number within the season — or `null` when [current]
     * is already last, carries no episode number, or is not in [episodes].
     *
     * Season 0 episodes only follow a current episode that is itself in season 0.
     */
    fun next(episodes: List<UnifiedEpisode>, current: UnifiedEpisode): UnifiedEpisode? {
        // True for an empty list too; every key then uses season 1, so a current episode that has
        // a season finds no match.
        val sequentialJoin = episodes.all { it.season == null }
        val currentKey = key(current, sequentialJoin) ?: return null
        val byKey = linkedMapOf<Key, UnifiedEpisode>()
        for (episode in episodes) {
            val episodeKey = key(episode, sequentialJoin) ?: continue
            val incumbent = byKey[episodeKey]
            // In sequential mode only the first row per key is kept; otherwise a later row with a
            // season displaces one without.
            if (shouldReplace(incumbent, episode, sequentialJoin)) {
                byKey[episodeKey] = episode
            }
        }

        if (currentKey !in byKey) return null

        // Season 0 sorts before season 1, so specials can only follow another season 0 episode;
        // after the last special, playback moves on to season 1.
        val nextKey = byKey.keys
            .filter { it > currentKey && (it.season != 0 || currentKey.season == 0) }
            .minOrNull() ?: return null
        return byKey[nextKey]
    }

    /** A row with a real season replaces one without a season under the same key. */
    private fun shouldReplace(
        incumbent: UnifiedEpisode?,
        candidate: UnifiedEpisode,
        sequentialJoin: Boolean,
    ): Boolean = when {
        incumbent == null -> true
        sequentialJoin -> false
        incumbent.season == null && candidate.season != null -> true
        else -> false
    }

    private fun key(episode: UnifiedEpisode, sequentialJoin: Boolean): Key? {
        val episodeNumber = episode.number ?: return null
        return if (sequentialJoin) {
            Key(season = 1, number = episodeNumber)
        } else {
            // Rows without a season share keys with season 1 rows.
            Key(season = episode.season ?: 1, number = episodeNumber)
        }
    }
}
