package com.elvarex.cloudstream3.contentlayer.regional

import kotlinx.serialization.Serializable

/**
 * A regional title as persisted: the stored shape of a card (a URL, the shelf, display strings,
 * match keys and the values derived from its tags).
 *
 * ## The schema-stability contract — read before editing
 *
 * This object IS the on-disk format. Any edit must obey these rules:
 *   - **Rename a field** ⇒ add `@SerialName("old")`. The name is a compatibility contract.
 *   - **Add a field** ⇒ always provide a default value.
 *   - Never change a field's meaning. Add a new field.
 */
@Serializable
data class RegionalEntry(
    val url: String,
    /** The shelf this card came from. */
    val shelf: RegionalShelf,

    /** The card title as the host displayed it. */
    val display: String,
    /** The original title, when known. */
    val original: String? = null,

    /** Alternative titles used as match keys. */
    val english: String? = null,
    val romaji: String? = null,
    val arabic: String? = null,

    val poster: String? = null,

    val titleYear: Int? = null,
    val season: Int? = null,
    val seasonWord: Boolean = false,
    /** Native catalog id, if any. */
    val nativeId: String? = null,
    /** Canonical type slug. */
    val typeLabel: String? = null,

    /** Card capability slugs. */
    val caps: List<String> = emptyList(),

    /** Derived values of the card's tags (never the raw tags). */
    val country: String? = null,
    val year: Int? = null,
    val language: String? = null,

    /** The host's declared site categories. */
    val categories: List<String> = emptyList(),

    /** Version the catalog facts were computed under; 0 while none are known. */
    val factsVersion: Int = 0,

    /** Consecutive enrichment passes that came back without an answer. */
    val factsFailures: Int = 0,
)
