/*
 * Orders content by display title ignoring letter case, so "abc" and "ABC" compare equal.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

import java.util.Comparator

internal val browseProvidersTitleComparator = Comparator<UnifiedContent> { l, r ->
    compareValues(l.titles.display.lowercase(), r.titles.display.lowercase())
}
