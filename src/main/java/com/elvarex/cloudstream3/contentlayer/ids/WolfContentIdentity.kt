package com.elvarex.cloudstream3.contentlayer.ids

/**
 * Identity of one piece of content together with its alias keys.
 */
data class WolfContentIdentity(
    val contentId: String,
    val aliases: List<String>,
)
