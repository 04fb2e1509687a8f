/*
 * Serializable snapshot of a regional index, holding provider identity, per-shelf state and
 * string-keyed entries; every field has a default, so missing keys still decode.
 */
package com.elvarex.cloudstream3.contentlayer.regional

import kotlinx.serialization.Serializable

@Serializable
data class RegionalIndexState(
    val format: Int = 0,
    val providerId: String = "",
    val providerName: String = "",
    val shelves: Map<RegionalShelf, RegionalShelfState> = emptyMap(),
    val entries: Map<String, RegionalEntry> = emptyMap(),
    val walkVersion: Int = 1,
)
