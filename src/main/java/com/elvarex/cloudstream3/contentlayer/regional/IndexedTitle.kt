package com.elvarex.cloudstream3.contentlayer.regional

import com.elvarex.cloudstream3.contentlayer.ProviderSearchHit

/**
 * One catalogued title: the provider's search hit plus its catalogue entry and year.
 */
data class IndexedTitle(
    val entry: RegionalEntry,
    val hit: ProviderSearchHit,
    val year: Int?,
) {
    /**
     * Parsed again on every access; empty when entry.country names no Arab country.
     */
    val countries: List<ArabCountry> get() = ProductionCountry.parse(entry.country)
}
