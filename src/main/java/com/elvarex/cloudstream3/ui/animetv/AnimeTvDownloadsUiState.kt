/*
 * Downloads screen state; defaults mean loading, no rows, empty summary and no open album.
 */
package com.elvarex.cloudstream3.ui.animetv

data class AnimeTvDownloadsUiState(
    val loading: Boolean = true,
    val rows: List<AnimeTvDownloadRow> = emptyList(),
    val summary: String = "",
    val openAlbum: String? = null,
)
