package com.elvarex.cloudstream3.ui.wolf.live

/** Per-channel programme lists sorted by start. */
data class EpgIndex(
    val builtAt: Long = 0L,
    val programmes: Map<String, List<EpgProgramme>> = emptyMap(),
    val epgIds: Map<String, String> = emptyMap(),
) {
    /** (current, next) for a channel at [now]. */
    fun nowNext(channelId: String, now: Long): Pair<EpgProgramme?, EpgProgramme?> {
        val list = programmes[channelId] ?: return null to null
        // The list is sorted by start, so when programmes overlap, the one that started latest is
        // current.
        val cur = list.lastOrNull { it.start <= now && now < it.stop }
        // Next is the first programme starting at or after the current one's stop, or at or after
        // now when nothing is airing.
        val next = list.firstOrNull { it.start >= (cur?.stop ?: now) }
        return cur to next
    }
}
