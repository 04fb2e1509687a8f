package com.elvarex.cloudstream3.contentlayer.normalize

import kotlin.comparisons.compareValues

/**
 * Orders grouped hits by the marker in their key: keys without a marker first,
 * then `|lat|`, `|ar|`, `|rom|` and `|film|`.
 */
internal class GroupHitsComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(left: Map.Entry<String, T>, right: Map.Entry<String, T>): Int {
        // Checks run in this order, so a key holding both `|lat|` and `|ar|` ranks as `|lat|`.
        fun rank(e: Map.Entry<String, T>): Int = when {
            e.key.contains("|lat|") -> 1
            e.key.contains("|ar|") -> 2
            e.key.contains("|rom|") -> 3
            e.key.contains("|film|") -> 4
            else -> 0
        }
        return compareValues(rank(left), rank(right))
    }
}
