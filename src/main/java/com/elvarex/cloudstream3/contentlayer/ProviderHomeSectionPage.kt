package com.elvarex.cloudstream3.contentlayer

/** One fetched page of a [ProviderHomeSection]. `hasNext` drives append paging. */
data class ProviderHomeSectionPage(
    val section: ProviderHomeSection,
    val page: Int,
    val rows: List<ProviderHomeRow>,
    val hasNext: Boolean,
)
