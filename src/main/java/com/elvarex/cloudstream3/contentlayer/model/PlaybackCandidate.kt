/*
 * Pairs a provider's id and name with a data string and a download-support flag.
 */
package com.elvarex.cloudstream3.contentlayer.model

data class PlaybackCandidate(
    val providerId: String,
    val providerName: String,
    val data: String,
    val supportsDownload: Boolean,
)
