package com.elvarex.cloudstream3.contentlayer.adapter

import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.sources.common.RegionalListingSource

/** Fetches the stated facts the regional listing gives for the page of [ref]. */
internal class StatedFactsFetcher(
    private val listing: RegionalListingSource,
    private val ref: ProviderContentRef,
) {
    /**
     * Only the ref's url is passed on; null means the listing gave no facts for it.
     */
    suspend operator fun invoke(): RegionalListingSource.StatedFacts? = listing.statedFacts(ref.url)
}
