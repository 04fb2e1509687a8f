package com.elvarex.cloudstream3.ui.wolf.live

/** One playable stream for a channel.
 *
 *  @property url the stream URL.
 *  @property hls whether the stream is played as HLS.
 */
data class LiveStream(
    val url: String = "",
    val quality: String? = null,
    val hls: Boolean = true,
    val label: String? = null,
)
