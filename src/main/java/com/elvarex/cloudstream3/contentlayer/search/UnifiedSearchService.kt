package com.elvarex.cloudstream3.contentlayer.search

import com.elvarex.cloudstream3.contentlayer.catalog.SectionClassifier
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

fun isExactTitle(query: String, item: UnifiedContent): Boolean {
    val normalizedQuery = SectionClassifier.fold(query).trim()
    // A blank query matches nothing, so it never reorders results.
    if (normalizedQuery.isEmpty()) return false

    val titles = item.titles
    // Null title variants are skipped. A match on any one of them counts.
    return listOfNotNull(
        titles.display,
        titles.arabic,
        titles.english,
        titles.romaji,
        titles.original,
    ).any { SectionClassifier.fold(it).trim() == normalizedQuery }
}
