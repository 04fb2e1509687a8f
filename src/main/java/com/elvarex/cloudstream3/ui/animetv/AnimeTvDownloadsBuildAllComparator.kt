package com.elvarex.cloudstream3.ui.animetv

/**
 * Orders by [thenComparator] first; ties fall back to the album order of each episode's entry.
 */
private class AnimeTvDownloadsBuildAllComparator<T>(
    private val thenComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = thenComparator.compare(a, b)
        // A nonzero primary result wins; album order never overrides it.
        if (primary != 0) return primary
        // Casts assume both items are Episode rows; any other type throws ClassCastException, but
        // only when the primary comparator ties.
        val ka = AnimeTvDownloadsViewModel.buildAllEntry(a as AnimeTvDownloadRow.Episode)
        val kb = AnimeTvDownloadsViewModel.buildAllEntry(b as AnimeTvDownloadRow.Episode)
        return AnimeTvDownloadAlbums.order.compare(ka, kb)
    }
}
