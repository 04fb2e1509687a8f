package com.elvarex.cloudstream3.contentlayer.normalize

import com.elvarex.cloudstream3.contentlayer.MediaKind

/**
 * Title decomposition: Latin and Arabic keys are kept separately.
 */
data class SiteTitle(
    val display: String,
    val latin: String?,
    val arabic: String?,
    val year: Int?,
    val season: Int?,
    val dubbed: Boolean,
    /** Kind tag taken from the title itself. */
    val kindHint: MediaKind?,
    val movieWord: Boolean = false,
    val episodeCard: Boolean,
    /** Title itself says "season N". */
    val seasonWord: Boolean = false
)
