package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.ui.animetv.AnimeTvCard

/**
 * Merges freshly built Wolf rail lanes into the lanes already on screen. Lanes
 * keep their previous order; lanes that are new in the fresh list are appended.
 */
object WolfLaneMerge {
    fun merge(
        old: List<WolfLaneUi>,
        fresh: List<WolfLaneUi>,
        refresh: Boolean,
        keepMissing: Boolean = !refresh,
    ): List<WolfLaneUi> {
        // On first load there is no order to keep.
        if (old.isEmpty()) return fresh
        val freshByKey = fresh.associateBy { it.key }
        val oldKeys = old.mapTo(mutableSetOf()) { it.key }
        val kept = ArrayList<WolfLaneUi>(old.size)
        for (lane in old) {
            // Keys are expected to be unique; with duplicates, associateBy keeps the last lane.
            val freshLane = freshByKey[lane.key]
            val merged = if (freshLane == null) {
                // A lane missing from the fresh list survives only when keepMissing
                // is set and it is a plain card lane other than continue watching.
                lane.takeIf {
                    keepMissing &&
                        it.tiles.isEmpty() &&
                        it.key != "continue_watching"
                }
            } else if (freshLane.tiles.isEmpty() && lane.tiles.isEmpty() &&
                lane.key != "continue_watching" && !refresh
            ) {
                // Without a refresh, keep the stored card order and add the fresh cards after it.
                val cards = cards(lane.items, freshLane.items, true)
                    .take(maxOf(freshLane.items.size, lane.items.size))
                freshLane.copy(
                    items = cards,
                    totalCount = maxOf(freshLane.totalCount, cards.size),
                )
            } else {
                freshLane
            }
            if (merged != null) kept.add(merged)
        }
        // New lanes follow in their fresh order.
        val appended = fresh.filter { it.key !in oldKeys }
        return kept + appended
    }

    /**
     * Card-level merge for a single lane: preserve the stored order, take the
     * fresh metadata for surviving cards, then append the fresh-only cards.
     */
    internal fun cards(
        old: List<AnimeTvCard>,
        fresh: List<AnimeTvCard>,
        keepMissing: Boolean,
    ): List<AnimeTvCard> {
        if (old.isEmpty()) return fresh
        val freshById = fresh.associateBy { it.id }
        val result = old
            .mapNotNull { freshById[it.id] ?: it.takeIf { keepMissing } }
        val oldIds = result.mapTo(mutableSetOf()) { it.id }
        return result + fresh.filter { it.id !in oldIds }
    }
}
