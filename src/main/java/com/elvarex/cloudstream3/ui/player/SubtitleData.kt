package com.elvarex.cloudstream3.ui.player

/** A subtitle track a provider offered for the playing link. */
data class SubtitleData(
    val name: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
)
