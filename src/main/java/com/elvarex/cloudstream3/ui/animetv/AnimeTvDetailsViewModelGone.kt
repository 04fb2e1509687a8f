package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.utils.downloader.VideoDownloadManager
import kotlinx.coroutines.flow.first

/** Waits until [id] is no longer among the current downloads, and returns those downloads. */
private suspend fun goneDownloads(id: Int): Set<Int> =
    VideoDownloadManager.currentDownloads.first { id !in it }
