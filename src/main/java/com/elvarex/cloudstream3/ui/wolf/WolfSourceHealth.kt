package com.elvarex.cloudstream3.ui.wolf

import java.util.HashMap

/**
 * Short, in-memory memory of provider hosts that recently failed to play.
 */
object WolfSourceHealth {
    /** How long a failure demotes the source (10 min). */
    const val FAILURE_MEMORY_MS = 10 * 60 * 1000L

    /**
     * Every read and write synchronizes on this map, so the map must never be handed out.
     */
    private val failedAt = HashMap<String, Long>()

    fun markFailed(providerName: String, now: Long = System.currentTimeMillis()) {
        synchronized(failedAt) { failedAt[providerName] = now }
    }

    fun markPlayed(providerName: String) {
        synchronized(failedAt) { failedAt.remove(providerName) }
    }

    /** Sources that failed within [FAILURE_MEMORY_MS] of [now] (lazily expires old entries). */
    fun recentlyFailed(now: Long = System.currentTimeMillis()): Set<String> = synchronized(failedAt) {
        // An entry exactly FAILURE_MEMORY_MS old counts as expired: a failure at 0 is gone when
        // now is 600000.
        failedAt.entries.removeAll { now - it.value >= FAILURE_MEMORY_MS }
        failedAt.keys.toSet()
    }

    fun clear() = synchronized(failedAt) { failedAt.clear() }

    /**
     * Move recently-failed sources to the bottom of the order, keeping relative order otherwise.
     * Items whose id is in [pinned] are never demoted.
     */
    fun <T> healthyFirst(
        items: List<T>,
        nameOf: (T) -> String,
        idOf: (T) -> String?,
        pinned: Collection<String>,
        failed: Set<String> = recentlyFailed(),
    ): List<T> {
        if (failed.isEmpty()) return items
        // partition keeps input order within each half; a pinned id stays in good even when its
        // name failed.
        val (bad, good) = items.partition { nameOf(it) in failed && idOf(it) !in pinned }
        return good + bad
    }
}
