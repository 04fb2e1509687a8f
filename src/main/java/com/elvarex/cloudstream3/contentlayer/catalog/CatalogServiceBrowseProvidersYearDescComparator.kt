/*
 * Extends a comparator so ties sort by year, newest first; a missing year counts as 0, after
 * positive years.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

import java.util.Comparator

internal fun Comparator<UnifiedContent>.thenYearDescending(): Comparator<UnifiedContent> {
    val base = this
    return Comparator { l, r ->
        val byBase = base.compare(l, r)
        if (byBase != 0) byBase else compareValues(r.year ?: 0, l.year ?: 0)
    }
}
