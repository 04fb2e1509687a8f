/*
 * Holds the rows of one numbered page of a provider home section, plus a hasNext flag.
 */
package com.elvarex.cloudstream3.contentlayer.home

import com.elvarex.cloudstream3.contentlayer.ProviderHomeSection

data class UnifiedHomeSectionPage(
    val section: ProviderHomeSection,
    val page: Int,
    val rows: List<UnifiedHomeRow>,
    val hasNext: Boolean,
)
