package com.elvarex.cloudstream3.ui.player

import android.net.Uri
import com.elvarex.cloudstream3.TvType

/** A local file to play (a finished download), with the ids its watch position is kept under. */
data class ExtractorUri(
    val uri: Uri,
    val name: String,
    val basePath: String? = null,
    val relativePath: String? = null,
    val displayName: String? = null,
    val id: Int? = null,
    val parentId: Int? = null,
    val episode: Int? = null,
    val season: Int? = null,
    val headerName: String? = null,
    val tvType: TvType? = null,
)
