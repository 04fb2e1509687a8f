/*
 * Runs one queue entry at a time through download. A new entry is first turned into a resume
 * package by start, and then each link is tried in turn by save. save streams the response body
 * into a file and continues from the bytes already on disk with an HTTP Range request. Control
 * comes in through downloadEvent, which writes a per-id action into actions, and save polls that
 * map between chunks. Results go out through setStatus, downloadProgressEvent and
 * downloadDeleteEvent. Records are stored under the episode id, except the header, which is stored
 * under the title id.
 */
package com.elvarex.cloudstream3.utils.downloader

import android.content.Context
import android.net.Uri
import com.elvarex.cloudstream3.CloudStreamApp.Companion.getKey
import com.elvarex.cloudstream3.CloudStreamApp.Companion.removeKey
import com.elvarex.cloudstream3.CloudStreamApp.Companion.setKey
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.ui.player.LOADTYPE_INAPP_DOWNLOAD
import com.elvarex.cloudstream3.ui.player.RepoLinkGenerator
import com.elvarex.cloudstream3.utils.Event
import com.elvarex.cloudstream3.utils.ExtractorLink
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * Saves episodes over HTTP into the app's storage (files/Download/<title>/), with progress, stop and
 * resume. The records it keeps: download_info (where the file is), download_episode_cache and
 * download_header_cache (what the Downloads screen lists), download_resume_package (how to go on).
 */
object VideoDownloadManager {
    enum class DownloadType { IsDone, IsDownloading, IsPaused, IsPending, IsFailed, IsStopped }
    enum class DownloadActionType { Pause, Resume, Stop }

    /**
     * Key folders for the stored records. Inside each folder, the key is an id written as a
     * string.
     */
    private const val KEY_INFO = "download_info"
    private const val KEY_EPISODE = "download_episode_cache"
    private const val KEY_HEADER = "download_header_cache"
    private const val KEY_RESUME = "download_resume_package"

    /**
     * The last status for each id. It is written from the worker thread and from callers on other
     * threads, so it is a concurrent map.
     */
    val downloadStatus: MutableMap<Int, DownloadType> = ConcurrentHashMap()
    /**
     * Ids whose download is running now. deleteFilesAndUpdateSettings reads it to decide whether
     * to send Stop.
     */
    val currentDownloads = MutableStateFlow<Set<Int>>(emptySet())

    /** (id, bytes saved, total bytes). */
    val downloadProgressEvent = Event<Triple<Int, Long, Long>>()
    val downloadStatusEvent = Event<Pair<Int, DownloadType>>()
    val downloadDeleteEvent = Event<Int>()
    /** Asks a running download to stop, pause or go on. */
    val downloadEvent = Event<Pair<Int, DownloadActionType>>()

    /**
     * The pending action for each id. It is written by the downloadEvent listener and by
     * deleteFilesAndUpdateSettings, and save reads it between chunks.
     */
    private val actions = ConcurrentHashMap<Int, DownloadActionType>()

    init {
        // Registered once, when the object is first used, so every downloadEvent(id to action) is
        // stored in actions.
        downloadEvent += { (id, action) -> actions[id] = action }
    }

    /**
     * Stores the status, then notifies listeners on the caller's thread.
     */
    internal fun setStatus(id: Int, type: DownloadType) {
        downloadStatus[id] = type
        downloadStatusEvent(id to type)
    }

    fun getDownloadFileInfo(context: Context, id: Int): DownloadObjects.DownloadedFileInfoResult? {
        // Null when no location record exists or the file is gone. For a partial file, fileLength
        // can be below totalBytes.
        val info = getKey<DownloadObjects.DownloadedFileInfo>(KEY_INFO, id.toString()) ?: return null
        val file = fileOf(context, info)
        if (!file.exists()) return null
        return DownloadObjects.DownloadedFileInfoResult(file.length(), info.totalBytes, Uri.fromFile(file))
    }

    fun getDownloadResumePackage(context: Context, id: Int): DownloadObjects.DownloadResumePackage? =
        getKey<DownloadObjects.DownloadResumePackage>(KEY_RESUME, id.toString())

    /**
     * basePath falls back to the download root. relativePath carries its trailing slash, so the
     * name is simply appended: "Show/" and "Show S1 E2.mp4" give <root>/Show/Show S1 E2.mp4.
     */
    private fun fileOf(context: Context, info: DownloadObjects.DownloadedFileInfo) =
        File(info.basePath ?: downloadRoot(context).path, info.relativePath + info.displayName)

    private fun downloadRoot(context: Context) = File(context.filesDir, "Download")

    /**
     * Strips characters that are not allowed in file names, and a result left blank becomes
     * "Download". For example, "A/B: C?" gives "AB C".
     */
    private fun clean(name: String) = name.replace(Regex("""[\\/:*?"<>|]"""), "").trim().ifBlank { "Download" }

    /** Deletes the files and records of [ids], then tells [callback] which ids were deleted. */
    fun deleteFilesAndUpdateSettings(
        context: Context,
        ids: Set<Int>,
        scope: CoroutineScope,
        callback: (Set<Int>) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            // An id counts as deleted when its file was deleted or was already missing. If the
            // delete fails, all of that id's records are kept.
            val deleted = ids.filter { id ->
                if (id in currentDownloads.value) actions[id] = DownloadActionType.Stop
                val info = getKey<DownloadObjects.DownloadedFileInfo>(KEY_INFO, id.toString())
                val gone = info == null || fileOf(context, info).let { !it.exists() || it.delete() }
                if (gone) {
                    // The header record, which is keyed by the title id, is not removed here.
                    removeKey(KEY_INFO, id.toString())
                    removeKey(KEY_EPISODE, id.toString())
                    removeKey(KEY_RESUME, id.toString())
                    downloadStatus.remove(id)
                    downloadDeleteEvent(id)
                }
                gone
            }.toSet()
            // Called on the IO dispatcher, not on the main thread.
            callback(deleted)
        }
    }

    /** Downloads one queue entry; true when the file was saved whole. */
    internal suspend fun download(context: Context, wrapper: DownloadObjects.DownloadQueueWrapper): Boolean {
        val id = wrapper.id
        // A resume package takes precedence over a new item. A wrapper with neither returns false
        // without any status change.
        val resume = wrapper.resumePackage ?: wrapper.downloadItem?.let { start(it) } ?: return false
        // Saved before any bytes are fetched, so an interrupted run can go on with the same list
        // of links.
        setKey(KEY_RESUME, id.toString(), resume)
        val ep = resume.item.ep
        // Clears a leftover action, such as the Stop that ended an earlier run, so it cannot end
        // this run at once.
        actions.remove(id)
        currentDownloads.update { it + id }
        setStatus(id, DownloadType.IsDownloading)
        try {
            // The links in order, from the one the resume package names: a link that fails hands over to the next.
            val links = resume.item.links.drop(resume.linkIndex ?: 0)
            // Also reached when earlier failures have moved linkIndex past the last link.
            if (links.isEmpty()) {
                setStatus(id, DownloadType.IsFailed)
                return false
            }
            // With mainName "Show", season 1 and episode 2, the folder is "Show/" and the base
            // name is "Show S1 E2". Without season and episode, the base name is just "Show".
            val folder = clean(ep.mainName) + "/"
            val baseName = clean(listOfNotNull(ep.mainName, ep.season?.let { "S$it" }, ep.episode?.let { "E$it" }).joinToString(" "))
            for ((at, link) in links.withIndex()) {
                // A last path segment of "clip.m3u8" gives m3u8. A segment with no dot, or an
                // extension outside 2 to 4 characters, gives mp4.
                val extension = Uri.parse(link.url).lastPathSegment?.substringAfterLast('.', "")
                    ?.takeIf { it.length in 2..4 } ?: "mp4"
                val name = "$baseName.$extension"
                // A stored location is reused, so a resumed download writes into the same file,
                // even when this link's extension differs.
                val stored = getKey<DownloadObjects.DownloadedFileInfo>(KEY_INFO, id.toString())
                val info = stored ?: DownloadObjects.DownloadedFileInfo(0, folder, name, downloadRoot(context).path)
                when (val result = save(context, id, link, info)) {
                    DownloadType.IsDone -> {
                        removeKey(KEY_RESUME, id.toString())
                        setStatus(id, DownloadType.IsDone)
                        return true
                    }
                    // Only a failure of the last link is reported. An earlier failure moves the
                    // stored linkIndex forward, so a later resume starts at the next link.
                    DownloadType.IsFailed -> if (at == links.lastIndex) setStatus(id, result)
                        else {
                            // The next link starts its own file; bytes from the failed source are not carried over.
                            fileOf(context, info).delete()
                            // linkIndex counts from the start of the full list. For example, a
                            // resume from index 1 whose second tried link (at = 1) fails stores 1
                            // + 1 + 1 = 3.
                            setKey(KEY_RESUME, id.toString(), resume.copy(linkIndex = (resume.linkIndex ?: 0) + at + 1))
                        }
                    else -> {
                        // IsStopped ends the run but keeps the resume package, so the download can
                        // go on later.
                        setStatus(id, result)
                        return false
                    }
                }
            }
            // Reached only when every link has failed.
            return false
        } finally {
            // Runs on every exit, including the early returns and any exception.
            currentDownloads.update { it - id }
        }
    }

    /** Resolves the links of a new download and writes the records the Downloads screen reads. */
    private suspend fun start(item: DownloadObjects.DownloadQueueItem): DownloadObjects.DownloadResumePackage {
        val re = item.resultEpisode
        // Links that came with the item are used as they are. Otherwise links are gathered from
        // the generator, and if it throws, the list keeps whatever was found so far, possibly
        // nothing.
        val links = item.links ?: ArrayList<ExtractorLink>().also { found ->
            runCatching {
                // Each non-null link passed to the first callback is added to found.
                RepoLinkGenerator(listOf(re)).generateLinks(false, LOADTYPE_INAPP_DOWNLOAD, { (link, _) ->
                    link?.let { found += it }
                }, {}, 0, false)
            }
        }
        // Both records are stamped with the current time: the header under the title id, the
        // episode under the episode id.
        setKey(KEY_HEADER, item.resultId.toString(), DownloadObjects.DownloadHeaderCached(
            item.apiName, item.resultUrl, item.tvType, item.resultName, item.posterUrl, System.currentTimeMillis(), item.resultId))
        setKey(KEY_EPISODE, re.id.toString(), DownloadObjects.DownloadEpisodeCached(
            re.name, re.poster, re.episode, re.season, re.id, item.resultId, System.currentTimeMillis()))
        val ep = DownloadObjects.DownloadEpisodeMetadata(
            re.id, item.resultId, item.resultName, re.name, re.season, re.episode, item.posterUrl, item.apiName, item.tvType)
        // Starts at link 0. download stores this as the resume package.
        return DownloadObjects.DownloadResumePackage(DownloadObjects.DownloadItem(ep, links), 0)
    }

    /** Writes [link] into the file [info] names, going on from the bytes already there. */
    private fun save(context: Context, id: Int, link: ExtractorLink, info: DownloadObjects.DownloadedFileInfo): DownloadType {
        val file = fileOf(context, info)
        // Creates the title's folder on the first write.
        file.parentFile?.mkdirs()
        // The bytes already on disk decide whether to send a Range request. A value of 0 means a
        // fresh start.
        val have = if (file.exists()) file.length() else 0L
        val request = Request.Builder().url(link.url).apply {
            link.headers.forEach { (k, v) -> header(k, v) }
            if (link.referer.isNotBlank()) header("Referer", link.referer)
            // For example, 1000000 bytes on disk send "bytes=1000000-".
            if (have > 0) header("Range", "bytes=$have-")
        }.build()
        return try {
            app.baseClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return DownloadType.IsFailed
                val body = response.body
                // A 206 answer means the server honoured the range, so the file is appended to.
                // Any other success code rewrites the file from the start.
                val append = response.code == 206
                val offset = if (append) have else 0L
                // The total is the full file size: the announced length plus the bytes already on
                // disk. For example, 1000000 on disk and 4000000 announced give 5000000. An
                // unknown length gives 0, which turns off the completeness check at the end.
                val total = body.contentLength().let { if (it > 0) it + offset else 0L }
                // The total is stored before streaming starts, so getDownloadFileInfo can report
                // it while the download runs.
                setKey(KEY_INFO, id.toString(), info.copy(totalBytes = total))
                var done = offset
                FileOutputStream(file, append).use { out ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Checked before each read of up to 64 KiB, so an action takes effect
                            // within one chunk.
                            when (actions[id]) {
                                DownloadActionType.Stop -> {
                                    // A stop before the first byte leaves no empty file behind.
                                    if (done == 0L) file.delete()
                                    return DownloadType.IsStopped
                                }
                                DownloadActionType.Pause -> {
                                    // A pause keeps the connection open and sleeps in 100 ms steps
                                    // without reading. The status is sent once, not on every step.
                                    if (downloadStatus[id] != DownloadType.IsPaused) setStatus(id, DownloadType.IsPaused)
                                    Thread.sleep(100)
                                    continue
                                }
                                DownloadActionType.Resume -> {
                                    // Removing the action sends the loop back to plain reading.
                                    actions.remove(id)
                                    setStatus(id, DownloadType.IsDownloading)
                                }
                                null -> Unit
                            }
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            done += read
                            // Reported after every chunk on the worker's thread. total is 0 when
                            // the size is unknown.
                            downloadProgressEvent(Triple(id, done, total))
                        }
                    }
                }
                // A stream that ends short of a known total counts as a failure. The partial file
                // stays on disk for a resume, or for deletion when the next link is tried.
                if (total > 0 && done < total) DownloadType.IsFailed else DownloadType.IsDone
            }
        } catch (e: Exception) {
            // Network and file errors become IsFailed, and whatever was already written stays on
            // disk.
            DownloadType.IsFailed
        }
    }
}
