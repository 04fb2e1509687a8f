package com.elvarex.cloudstream3.contentlayer.cartoons

import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

/**
 * One cartoon title together with the providers that offer it.
 */
data class CartoonTitle(
    val content: UnifiedContent,
    val movie: Boolean,
    /** The title's year, when known. */
    val year: Int?,
    /** The labelled decade when no year is known; 1990 for "1990s". */
    val decade: Int?,
    val dub: Set<DubEvidence>,
    val verdict: CartoonVerdict,
    /** The providers offering this title. */
    val providers: List<String>,
) {
    /**
     * Only CLASSIC counts here. MODERN and NO_ERA titles are not classic, so their era is null
     * even when a year is known.
     */
    val classic: Boolean get() = verdict == CartoonVerdict.CLASSIC

    /** The era bucket for a classic title; null for any other verdict. */
    val era: CartoonEra? get() = if (classic) CartoonEra.of(year, decade) else null
}
