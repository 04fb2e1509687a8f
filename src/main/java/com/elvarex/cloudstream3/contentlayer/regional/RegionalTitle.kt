package com.elvarex.cloudstream3.contentlayer.regional

import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

/** One title card with regional facts attached. [countries] empty = no known country,
 *  year null = undated. */
data class RegionalTitle(
    val content: UnifiedContent,
    val countries: Set<ArabCountry>,
    val year: Int?,
    val arabicLanguage: Boolean,
) {
    /**
     * Derived on every read rather than stored, so equals, hashCode and copy ignore it.
     */
    val era: CatalogEra? get() = Eras.of(year)
}
