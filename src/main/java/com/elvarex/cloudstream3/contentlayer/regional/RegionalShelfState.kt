package com.elvarex.cloudstream3.contentlayer.regional

import kotlinx.serialization.Serializable

/** Persisted memory for one shelf: its title order, and when it was listed and completed. */
@Serializable
data class RegionalShelfState(
    val order: List<String> = emptyList(),
    val listedAtMs: Long = 0L,
    val completeAtMs: Long = 0L,
)
