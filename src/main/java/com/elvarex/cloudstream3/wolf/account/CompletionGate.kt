package com.elvarex.cloudstream3.wolf.account

/**
 * Fires exactly once per episode when it crosses into completion.
 * [becameCompleted] reports `true` the first time a given episode is reported as
 * completed, and `false` for every further completed report of that same episode.
 *
 * Re-arming is keyed to the same episode: a not-completed report for the remembered
 * episode clears it, so a later completion fires again.
 */
class CompletionGate {
    /**
     * Only the latest completed episode is remembered; completing a different episode replaces it,
     * so returning to an earlier one fires again.
     */
    private var completedKey: String? = null

    /** Whether this upsert is the one that crosses [episodeKey] into completion. */
    fun becameCompleted(episodeKey: String, completed: Boolean): Boolean = synchronized(this) {
        when {
            !completed -> {
                // A not-completed report for any other episode leaves the remembered one armed.
                if (completedKey == episodeKey) completedKey = null
                false
            }
            completedKey == episodeKey -> false
            else -> {
                completedKey = episodeKey
                true
            }
        }
    }
}
