/*
 * Describes an episode with nullable number, optional season and name, and provider references.
 */
package com.elvarex.cloudstream3.contentlayer.model

data class UnifiedEpisode(
    val number: Int?,
    val season: Int? = null,
    val name: String? = null,
    val providers: List<ProviderEpisodeRef> = emptyList(),
)
