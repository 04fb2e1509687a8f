/*
 * Keeps the download queue as an immutable list in a StateFlow and works through it with one
 * worker coroutine on the IO dispatcher. addToQueue appends an entry once per id, marks it pending
 * and starts the worker if none is running. The worker takes the head, flags it as running, hands
 * it to VideoDownloadManager.download, and then removes it whatever the result. cancelDownload
 * drops a waiting entry, or sends Stop to the running one and leaves its removal to the worker.
 */
package com.elvarex.cloudstream3.utils.downloader

import com.elvarex.cloudstream3.CloudStreamApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The downloads waiting and running, one at a time in the order they were asked for. */
object DownloadQueueManager {
    private val _queue = MutableStateFlow<List<DownloadObjects.DownloadQueueWrapper>>(emptyList())
    /**
     * A read-only view, so collectors see a new list each time an entry is added, flagged or
     * removed.
     */
    val queue: StateFlow<Collection<DownloadObjects.DownloadQueueWrapper>> = _queue

    /**
     * With a SupervisorJob, a failed child does not cancel the scope, so later workers can still
     * be launched in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Non-null while a worker runs. It is set and cleared only under this object's lock.
     */
    private var worker: Job? = null

    fun addToQueue(wrapper: DownloadObjects.DownloadQueueWrapper) {
        val id = wrapper.id
        var added = false
        // A wrapper whose id is already queued is ignored. The stored copy always starts with
        // isCurrentlyDownloading false.
        _queue.update { q -> if (q.any { it.id == id }) q else q + wrapper.copy(isCurrentlyDownloading = false).also { added = true } }
        if (!added) return
        VideoDownloadManager.setStatus(id, VideoDownloadManager.DownloadType.IsPending)
        startWorker()
    }

    /** A waiting download leaves the queue; a running one is stopped. */
    fun cancelDownload(id: Int) {
        // Ids that are not in the queue are ignored.
        val entry = _queue.value.firstOrNull { it.id == id } ?: return
        if (entry.isCurrentlyDownloading) {
            // The entry stays queued. The worker removes it once download returns after seeing the
            // Stop.
            VideoDownloadManager.downloadEvent(id to VideoDownloadManager.DownloadActionType.Stop)
        } else {
            _queue.update { q -> q.filterNot { it.id == id } }
            // Clearing the pending status that addToQueue set, and sending IsStopped, lets
            // listeners forget the entry.
            VideoDownloadManager.downloadStatus.remove(id)
            VideoDownloadManager.downloadStatusEvent(id to VideoDownloadManager.DownloadType.IsStopped)
        }
    }

    @Synchronized
    private fun startWorker() {
        if (worker != null) return
        worker = scope.launch {
            while (true) {
                // Reading the head needs no lock. Only an empty queue is checked again under the
                // lock before the worker clears itself.
                val next = _queue.value.firstOrNull() ?: synchronized(this@DownloadQueueManager) {
                    // Checked under the lock addToQueue's start takes, so no entry is left behind.
                    _queue.value.firstOrNull().also { if (it == null) worker = null }
                } ?: break
                // Flagging the head as running makes cancelDownload send Stop instead of dropping
                // it.
                _queue.update { q -> q.map { if (it.id == next.id) it.copy(isCurrentlyDownloading = true) else it } }
                val context = CloudStreamApp.context
                // With no application context, the entry is removed without any status change. An
                // exception from download marks it IsFailed.
                if (context != null) runCatching { VideoDownloadManager.download(context, next) }
                    .onFailure { VideoDownloadManager.setStatus(next.id, VideoDownloadManager.DownloadType.IsFailed) }
                // Removed by id once download returns, whether it saved, failed or stopped; the
                // loop then takes the next head.
                _queue.update { q -> q.filterNot { it.id == next.id } }
            }
        }
    }
}
