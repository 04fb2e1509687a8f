package com.elvarex.cloudstream3.ui.wolf.live

// Pure decision logic for live index refresh: how long to back off after a failed refresh,
// the refresh intervals, and the channel-count regression guard that keeps a bad fetch from
// truncating a playlist we already parsed once.
object LiveRefreshPolicy {
    // Retry escalation after consecutive failures: 1h, 3h, 6h, then hold at 12h.
    val BACKOFF_MS = listOf(1 * 3_600_000L, 3 * 3_600_000L, 6 * 3_600_000L, 12 * 3_600_000L)

    // Guide (EPG) refreshes every 12 hours; the parsed index once a day.
    const val EPG_TTL_MS = 12 * 3_600_000L
    /**
     * With no index yet, only the back-off gate (nextTryAt) holds back a refresh. Otherwise a day
     * must also pass since checkedAt.
     */
    const val INDEX_TTL_MS = 24 * 3_600_000L

    fun backoff(failures: Int): Long {
        // Zero or negative failures clamp to the first step, so 0 or 1 failure gives 1h, 2 gives
        // 3h, 3 gives 6h and 4 or more gives 12h.
        val i = (failures - 1).coerceIn(0, BACKOFF_MS.lastIndex)
        return BACKOFF_MS[i]
    }

    // A parsed playlist is accepted when non-empty and, for an already-indexed source, at least
    // half the previous channel count — a truncated/garbage fetch must not shrink the index.
    fun accept(previousCount: Int?, builtCount: Int): Boolean =
        builtCount > 0 && (previousCount == null || builtCount >= previousCount * 0.5)

    // True when forced, or when the daily index window has lapsed and the back-off gate allows a retry.
    fun indexDue(hasIndex: Boolean, checkedAt: Long, nextTryAt: Long, now: Long, force: Boolean): Boolean =
        force || ((!hasIndex || now - checkedAt >= INDEX_TTL_MS) && now >= nextTryAt)
}
