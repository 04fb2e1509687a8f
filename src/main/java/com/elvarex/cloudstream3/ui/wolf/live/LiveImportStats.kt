package com.elvarex.cloudstream3.ui.wolf.live

/**
 * Contadores de uma importação do catálogo.
 */
data class LiveImportStats(
    val sourceChannels: Int = 0,
    val withUsableStream: Int = 0,
    val adultRemoved: Int = 0,
    val blocklisted: Int = 0,
    val closed: Int = 0,
    val protectedStreamsSkipped: Int = 0,
    val dashStreamsSkipped: Int = 0,
    val unassignedStreamsSkipped: Int = 0,
    val otherStreamsSkipped: Int = 0,
    val indexed: Int = 0,
    val bareIpStreamsSkipped: Int = 0,
    val removedCountry: Int = 0,
    val religiousExcluded: Int = 0,
)
