package com.elvarex.cloudstream3.ui.wolf.live

/**
 * Everything the grid needs, as one immutable value. Pure data, no Android types.
 */
data class LiveSnapshot(
    val index: LiveIndex? = null,
    val state: LiveUserState = LiveUserState(),
    val health: Map<String, LiveHealthEntry> = emptyMap(),
    val epg: EpgIndex = EpgIndex(),
    /** A refresh is running. */
    val refreshing: Boolean = false,
    /** Last load error, if any. */
    val lastError: String? = null,
) {
    /** Null while there is no index yet. */
    fun catalog(now: Long = System.currentTimeMillis()): LiveCatalog? =
        index?.let { LiveCatalog(it, state, health, now) }
}
