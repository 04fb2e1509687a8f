/*
 * Cancels one download from the details screen. A check off the main thread decides whether it
 * already finished, in which case the file is kept and the row shows done. Otherwise the id is
 * recorded in the view model's shared sets, the queue entry is stopped, the row's progress is
 * reset, the files are deleted and a toast is shown.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.app.Activity
import androidx.lifecycle.viewModelScope
import com.elvarex.api.Log
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.utils.downloader.DownloadQueueManager
import com.elvarex.cloudstream3.utils.downloader.VideoDownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Cancels a download and deletes its files, unless it has already finished. */
internal class CancelDownloadJob(
    private val id: Int,
    private val model: AnimeTvDetailsViewModel,
    private val act: Activity,
) {
    suspend operator fun invoke() {
        // The check reads download status and file info from disk, so it runs on the IO
        // dispatcher.
        val finished =
            withContext(Dispatchers.IO) {
                DownloadFinishedCheck(id, act)()
            }
        if (finished) {
            Log.i("AnimeTV.Details", "Cancel skipped id=$id: download already complete")
            model.patchDownloadUi(id) { ui ->
                ui.copy(downloadState = AnimeTvDownloadUiState.Done, downloadPercent = 100)
            }
            return
        }

        // Added to the cancelled set and dropped from the failed set, so after this call the id
        // sits only in the cancelled set.
        AnimeTvDetailsViewModel.cancelledDownloads.add(id)
        AnimeTvDetailsViewModel.failedDownloads.remove(id)
        DownloadQueueManager.cancelDownload(id)
        model.patchDownloadUi(id) { ui ->
            ui.copy(downloadState = AnimeTvDownloadUiState.None, downloadPercent = 0)
        }
        // Deletion is launched in the view model's scope with an empty callback, because the row
        // was already reset above.
        VideoDownloadManager.deleteFilesAndUpdateSettings(
            act,
            setOf(id),
            model.viewModelScope,
            { },
        )
        CommonActivity
            .showToast(
                R.string.wolf_download_cancelled,
                android.widget.Toast.LENGTH_SHORT,
            )
        Log.i("AnimeTV.Details", "Cancelled download id=$id")
    }
}
