package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.utils.downloader.DownloadObjects

/**
 * Whether a downloaded file counts as finished: it must be larger than a minimum size and,
 * when the total size is known, cover nearly all of it.
 */
object AnimeTvDownloadCompletion {

    /** Files this small or smaller never count as finished. */
    private const val MIN_FILE_BYTES = 1024L
    private const val COMPLETE_RATIO = 0.98f

    fun isComplete(info: DownloadObjects.DownloadedFileInfoResult?): Boolean {
        if (info == null || info.fileLength <= MIN_FILE_BYTES) return false
        // When the total is unknown (zero or less), size alone decides.
        if (info.totalBytes <= 0L) return true
        // 99 MB of 100 MB (0.99) counts as finished; exactly 98% does not.
        return info.fileLength.toFloat() / info.totalBytes > COMPLETE_RATIO
    }
}
