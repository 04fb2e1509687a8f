package com.elvarex.cloudstream3.contentlayer.sources.common

/**
 * Marks a built-in source.
 */
interface BuiltInSource {
    /**
     * Both members have defaults, so implementers override only what differs.
     */
    val otherNameIsTitle: Boolean get() = false

    /** The subtitle languages this site prefers. */
    val preferredSubtitleLanguages: List<String> get() = emptyList()
}
