package com.elvarex.cloudstream3.ui.wolf.live

/**
 * The current ordered list of channel ids and the id last played from it.
 * Setting a new list resets [lastPlayed].
 */
object LivePlayQueue {
    @Volatile var ids: List<String> = emptyList()
        private set

    @Volatile var lastPlayed: String? = null

    /**
     * Clearing lastPlayed keeps an id from the previous list from counting against this one.
     */
    fun set(ids: List<String>) {
        this.ids = ids
        lastPlayed = null
    }
}
