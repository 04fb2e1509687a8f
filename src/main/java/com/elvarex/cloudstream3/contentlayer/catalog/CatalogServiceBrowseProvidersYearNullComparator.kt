package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

import java.util.Comparator

// Entries with a known year come before those without one.
internal val browseProvidersYearNullComparator = Comparator<UnifiedContent> { l, r ->
    compareValues(l.year == null, r.year == null)
}
