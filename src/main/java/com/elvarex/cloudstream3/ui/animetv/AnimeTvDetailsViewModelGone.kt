package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.utils.downloader.VideoDownloadManager
import kotlinx.coroutines.flow.first

/** Waits until [id] is no longer among the current downloads, and returns those downloads. */
internal suspend fun waitForGone(id: Int): Set<Int> =
    VideoDownloadManager.currentDownloads.first { id !in it }
