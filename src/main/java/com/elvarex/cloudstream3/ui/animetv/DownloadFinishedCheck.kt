package com.elvarex.cloudstream3.ui.animetv

import android.app.Activity
import com.elvarex.cloudstream3.utils.downloader.VideoDownloadManager

/** True when the download is marked done or its file on disk is complete. */
internal class DownloadFinishedCheck(
    private val id: Int,
    private val act: Activity,
) {
    /**
     * The in-memory status is checked first. The file info lookup runs only when that status is
     * not IsDone.
     */
    suspend operator fun invoke(): Boolean =
        VideoDownloadManager.downloadStatus[id] == VideoDownloadManager.DownloadType.IsDone ||
            AnimeTvDownloadCompletion.isComplete(
                VideoDownloadManager.getDownloadFileInfo(act, id),
            )
}
