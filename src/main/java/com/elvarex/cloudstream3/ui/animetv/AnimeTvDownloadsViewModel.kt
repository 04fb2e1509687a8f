package com.elvarex.cloudstream3.ui.animetv

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.Formatter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.elvarex.api.Log
import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.DubStatus
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.contentlayer.normalize.SiteTitleCleaner
import com.elvarex.cloudstream3.ui.player.DownloadFileGenerator
import com.elvarex.cloudstream3.ui.player.ExtractorUri
import com.elvarex.cloudstream3.ui.player.GeneratorPlayer
import com.elvarex.cloudstream3.utils.AppContextUtils.setDefaultFocus
import com.elvarex.cloudstream3.utils.UIHelper.navigate
import com.elvarex.cloudstream3.utils.downloader.DownloadObjects
import com.elvarex.cloudstream3.utils.downloader.DownloadQueueManager
import com.elvarex.cloudstream3.utils.downloader.VideoDownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.HashMap

/**
 * Downloads screen state. In-progress rows are patched in place from progress and status
 * events; stable events (finished, deleted, other statuses) trigger a debounced reload of
 * the whole library.
 */
class AnimeTvDownloadsViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableLiveData(AnimeTvDownloadsUiState())
    val state: LiveData<AnimeTvDownloadsUiState> = _state

    @Volatile private var cleared = false
    private val mainHandler = Handler(Looper.getMainLooper())

    private var episodes: List<AnimeTvDownloadRow.Episode> = emptyList()
    private var albums: List<AnimeTvDownloadRow.Album> = emptyList()
    private var summary: String = ""
    private var openAlbum: String? = null
    private var loaded = false
    private var reloadJob: Job? = null
    private var loadGeneration = 0

    /**
     * Last progress seen per download id; an entry older than [STALL_MS] counts as stalled.
     */
    internal data class LiveProgress(val percent: Int, val atMs: Long, val sizeText: String?)
    private val live = HashMap<Int, LiveProgress>()

    /** Progress events patch one row on the main thread, no reload. */
    private val onProgress: (Triple<Int, Long, Long>) -> Unit = { (id, down, total) ->
        onMain { applyProgress(id, down, total) }
    }

    /** Status changes patch the row; finished and other stable states also reload. */
    private val onStatus: (Pair<Int, VideoDownloadManager.DownloadType>) -> Unit = { (id, type) ->
        onMain { applyStatus(id, type) }
    }

    /** Deletions just trigger a reload. */
    private val onDeleted: (Int) -> Unit = { onMain { scheduleReload() } }

    init {
        VideoDownloadManager.downloadProgressEvent += onProgress
        VideoDownloadManager.downloadStatusEvent += onStatus
        VideoDownloadManager.downloadDeleteEvent += onDeleted
    }

    /**
     * Event callbacks can fire on any thread. The first check skips posting after clear. The
     * second covers a clear that lands between the post and its run.
     */
    private fun onMain(block: () -> Unit) {
        if (cleared) return
        mainHandler.post { if (!cleared) block() }
    }

    override fun onCleared() {
        cleared = true
        // Removal works because the same stored lambda instances are passed to -= as were added in
        // init.
        VideoDownloadManager.downloadProgressEvent -= onProgress
        VideoDownloadManager.downloadStatusEvent -= onStatus
        VideoDownloadManager.downloadDeleteEvent -= onDeleted
        // Drops blocks that were posted but have not run yet, so no patch or reload touches state
        // after clear.
        mainHandler.removeCallbacksAndMessages(null)
        super.onCleared()
    }

    /** Live percent + transfer size from the progress event — no reload, one row patch. */
    private fun applyProgress(id: Int, downloaded: Long, total: Long) {
        // Never let a progress event flip a finished download.
        if (VideoDownloadManager.downloadStatus[id] == VideoDownloadManager.DownloadType.IsDone) return
        val ep = episodes.find { it.id == id }
        // The Long multiply avoids Int overflow, and coerceIn covers downloaded > total. Example:
        // 512 of 2048 gives 25. With total 0 the row keeps its last percent, or 0 if unknown.
        val percent = if (total > 0) ((downloaded * 100) / total).toInt().coerceIn(0, 100)
        else ep?.percent ?: 0
        val sizeText = if (total > 0) {
            val ctx = getApplication<Application>()
            "${Formatter.formatShortFileSize(ctx, downloaded)} / ${Formatter.formatShortFileSize(ctx, total)}"
        } else null
        // Progress is recorded even for unknown rows, so the reload triggered below can pick it up
        // from the snapshot.
        live[id] = LiveProgress(percent, SystemClock.elapsedRealtime(), sizeText)
        if (ep == null) {
            // Unknown row: reconcile with a reload.
            scheduleReload()
            return
        }
        // When percent and the running flags already match, nothing is patched or published.
        if (ep.percent == percent && ep.state == AnimeTvDownloadUiState.Downloading
            && !ep.paused && !ep.stopped
        ) return // nothing changed
        patchEpisode(id) {
            // A row already marked Done stays Done, even if a late progress event arrives after
            // the status map changed.
            if (it.state == AnimeTvDownloadUiState.Done) it
            else it.copy(
                state = AnimeTvDownloadUiState.Downloading,
                percent = percent,
                paused = false,
                stopped = false,
                sizeText = sizeText ?: it.sizeText,
            )
        }
    }

    private fun applyStatus(id: Int, type: VideoDownloadManager.DownloadType) {
        when (type) {
            // Finished: drop the live entry, mark the row done, then reload.
            VideoDownloadManager.DownloadType.IsDone -> {
                live.remove(id)
                // The row shows Done at once. The reload then moves it from the active section
                // into its album.
                patchEpisode(id) {
                    it.copy(
                        state = AnimeTvDownloadUiState.Done,
                        percent = 100,
                        paused = false,
                        stopped = false,
                    )
                }
                scheduleReload()
            }
            VideoDownloadManager.DownloadType.IsDownloading -> patchEpisode(id) {
                if (it.state == AnimeTvDownloadUiState.Done) it
                else it.copy(
                    state = AnimeTvDownloadUiState.Downloading,
                    paused = false,
                    stopped = false,
                )
            }
            // Paused keeps the current state and percent, and only flips the flags.
            VideoDownloadManager.DownloadType.IsPaused -> patchEpisode(id) {
                it.copy(paused = true, stopped = false)
            }
            // Any other status: reconcile with a reload.
            else -> scheduleReload()
        }
    }

    /** Debounce: a burst of stable events (e.g. "download all") collapses into one reload. */
    private fun scheduleReload() {
        // Each stable event restarts the window. A steady stream of events postpones the reload
        // until RELOAD_DEBOUNCE_MS pass with no new event.
        reloadJob?.cancel()
        reloadJob = viewModelScope.launch {
            delay(RELOAD_DEBOUNCE_MS)
            load()
        }
    }

    /** (Re)loads the library off-main; a newer load supersedes an older one. */
    fun load() {
        // The generation is bumped and checked on main, because viewModelScope resumes on
        // Dispatchers.Main. Only the latest load() call may overwrite episodes, albums and
        // summary.
        val gen = ++loadGeneration
        // Snapshot of the live progress, taken on the main thread.
        val activeSnapshot = HashMap(live)
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            val built = withContext(Dispatchers.IO) { buildAll(ctx, activeSnapshot) }
            if (gen != loadGeneration) return@launch // a newer load superseded this one
            episodes = built.first
            albums = built.second
            summary = built.third
            // The first completed load flips loading to false in publish().
            loaded = true
            publish()
        }
    }

    /** Opens an album if it exists. */
    fun openAlbum(albumKey: String) {
        if (albums.isEmpty()) return
        // An unknown key is ignored, and any album already open stays open.
        if (albums.find { it.albumKey == albumKey } == null) return
        openAlbum = albumKey
        publish()
    }

    /** Back from a series view to the root. */
    fun closeAlbum(): Boolean {
        if (openAlbum == null) return false
        openAlbum = null
        publish()
        return true
    }

    private fun publish() {
        val open = openAlbum?.let { key -> albums.find { it.albumKey == key } }
        // After a reload or local removal, openAlbumKey never names an album that no longer
        // exists.
        if (open == null) openAlbum = null // collapsed/deleted album → back at root
        val rows: List<AnimeTvDownloadRow> = if (open != null) {
            // Series view: a header for this album, then its finished episodes.
            listOf(
                AnimeTvDownloadRow.AlbumHeader(
                    open.albumKey, open.title, open.posterUrl, open.summary, open.episodeIds
                )
            ) + episodes.filter { it.albumKey == open.albumKey && it.state == AnimeTvDownloadUiState.Done }
        } else {
            // The root view lists every non-Done episode (queued or downloading) under Active. The
            // Library header is added only when both groups are present.
            val inFlight = episodes.filter { it.state != AnimeTvDownloadUiState.Done }
            val out = mutableListOf<AnimeTvDownloadRow>()
            if (inFlight.isNotEmpty()) {
                out.add(AnimeTvDownloadRow.Section(R.string.wolf_downloads_active))
                out.addAll(inFlight.map { it.copy(showsTitle = true) })
            }
            if (albums.isNotEmpty()) {
                if (inFlight.isNotEmpty()) out.add(AnimeTvDownloadRow.Section(R.string.wolf_downloads_library))
                out.addAll(albums)
            }
            out
        }
        val next = AnimeTvDownloadsUiState(
            loading = !loaded,
            rows = rows,
            summary = summary,
            openAlbum = openAlbum,
        )
        // Skip publishing an unchanged state.
        if (next != _state.value) _state.value = next
    }

    /**
     * Off-main library build from the episode cache and the download queue: episode rows,
     * albums of finished episodes and the summary line.
     * [liveNow] is the live progress snapshot, taken on main.
     */
    internal fun buildAll(
        ctx: Application,
        liveNow: Map<Int, LiveProgress>,
    ): Triple<
            List<AnimeTvDownloadRow.Episode>,
            List<AnimeTvDownloadRow.Album>,
            String
            > {
        // Keys that fail to read are dropped. For a duplicate id, the first record wins.
        val cached = (CloudStreamApp.getKeys("download_episode_cache") ?: emptyList())
            .mapNotNull { key ->
                runCatching { CloudStreamApp.getKey<DownloadObjects.DownloadEpisodeCached>(key) }.getOrNull()
            }
            .distinctBy { it.id }
        val inQueueIds = DownloadQueueManager.queue.value.toList()
        val queuedIds = inQueueIds.map { it.id }.toSet()
        // Headers are read once per parent id.
        val headerCache = HashMap<Int, DownloadObjects.DownloadHeaderCached?>()
        // getOrPut treats a stored null as absent. Found headers are served from the map, but a
        // missing header is read again on every call.
        fun header(id: Int) =
            headerCache.getOrPut(id) {
                runCatching {
                    CloudStreamApp.getKey<DownloadObjects.DownloadHeaderCached>(
                        "download_header_cache",
                        id.toString()
                    )
                }.getOrNull()
            }
        var totalBytes = 0L
        val all = mutableListOf<AnimeTvDownloadRow.Episode>()
        val now = SystemClock.elapsedRealtime()
        for (info in cached) {
            val res = VideoDownloadManager.getDownloadFileInfo(ctx, info.id)
            val status = VideoDownloadManager.downloadStatus[info.id]
            val (state, pct) = resolveState(status, res, info.id in queuedIds)
            // None means no status, not queued, no complete file and no bytes, so the row is
            // hidden.
            if (state == AnimeTvDownloadUiState.None) continue

            // The size total counts partial files as well as finished ones.
            if (res != null && res.fileLength > 0) totalBytes += res.fileLength
            val parentHeader = header(info.parentId)
            val seriesTitle = parentHeader?.name ?: ""
            val movie = AnimeTvDownloadLabels.isMovie(header(info.parentId)?.type)
            // Progress older than STALL_MS counts as stalled.
            val fresh = liveNow[info.id]?.takeIf { now - it.atMs < STALL_MS }
            // A fresh live percent ahead of the file-derived one wins. For example, file 40 and
            // live 55 shows 55. A Done row is always 100.
            val percent =
                if (state == AnimeTvDownloadUiState.Done) 100 else maxOf(pct, fresh?.percent ?: 0)
            // The live "x / y" text is used only while its percent has not fallen behind the
            // file's percent. Otherwise the file-based text is used.
            val showSize = fresh?.takeIf {
                state != AnimeTvDownloadUiState.Done && it.percent >= pct
            }?.sizeText
            all += AnimeTvDownloadRow.Episode(
                id = info.id,
                parentId = info.parentId,
                seriesTitle = seriesTitle,
                episode = info.episode,
                season = info.season,
                title = info.name?.takeUnless {
                    it.isBlank() || SiteTitleCleaner.isBareEpisodeLabel(it, info.episode)
                }
                    ?: (if (movie && seriesTitle.isNotBlank()) seriesTitle else null)
                    ?: (ctx.getString(R.string.episode) + " ${info.episode}"),
                state = state,
                percent = percent,
                paused = status == VideoDownloadManager.DownloadType.IsPaused,
                // A partial download that nothing is working on: it stopped.
                stopped = state == AnimeTvDownloadUiState.Downloading && info.id !in queuedIds
                    && status != VideoDownloadManager.DownloadType.IsDownloading
                    && status != VideoDownloadManager.DownloadType.IsPaused
                    && fresh == null,
                // Prefer the live transfer size while it is fresh.
                sizeText = showSize ?: res?.let { sizeText(ctx, state, it) },
                queueOnly = false,
                movie = movie,
                fileBytes = res?.fileLength?.coerceAtLeast(0L) ?: 0L,
            )
        }

        // Queued items that have no cached row yet.
        val presentIds = all.map { it.id }.toSet()
        for (pause in inQueueIds) {
            if (pause.id in presentIds) continue
            val meta = pause.downloadItem
            val ep = pause.resumePackage?.item?.ep
            // The parent comes from the download item first, then from the resume package. An
            // entry with neither is skipped.
            val parent = meta?.resultId ?: ep?.parentId ?: continue
            val epNo = meta?.resultEpisode?.episode ?: ep?.episode
            val movie = AnimeTvDownloadLabels.isMovie(header(parent)?.type)
            val seriesTitle = meta?.resultName ?: ep?.mainName ?: ""
            // With no episode number the fallback title is the bare episode string, with no
            // trailing space.
            all += AnimeTvDownloadRow.Episode(
                id = pause.id, queueOnly = true,
                parentId = parent,
                seriesTitle = seriesTitle,
                episode = epNo,
                season = meta?.resultEpisode?.season ?: ep?.season,
                // Bare "Episode N" names fall back to the movie title or a generated label.
                title = (meta?.resultEpisode?.name ?: ep?.name)?.takeUnless {
                    it.isBlank() || SiteTitleCleaner.isBareEpisodeLabel(it, epNo)
                }
                    ?: (if (movie && seriesTitle.isNotBlank()) seriesTitle else null)
                    ?: (ctx.getString(R.string.episode) + " ${epNo ?: ""}".trimEnd()),
                state = if (pause.isCurrentlyDownloading)
                    AnimeTvDownloadUiState.Downloading else AnimeTvDownloadUiState.Queued,
                percent = liveNow[pause.id]?.percent ?: 0,
                paused = false,
                movie = movie,
                sizeText = liveNow[pause.id]?.sizeText,
            )
        }

        val byParent = all.groupBy { it.parentId }
        // Title order: the parent header name, then the first non-blank seriesTitle among its
        // rows, then the generic downloaded-file label.
        fun titleOf(parentId: Int, rows: List<AnimeTvDownloadRow.Episode>): String {
            val name = header(parentId)?.name?.takeUnless { it.isBlank() }
            return name ?: rows.firstNotNullOfOrNull { it.seriesTitle.takeUnless { t -> t.isBlank() } }
            ?: ctx.getString(R.string.downloaded_file)
        }
        fun entry(e: AnimeTvDownloadRow.Episode) = buildAllEntry(e)
        // Album keys group the parents that belong together.
        val albumKeys = AnimeTvDownloadAlbums.keys(
            byParent.map { (parentId, rows) ->
                AnimeTvDownloadAlbums.Member(
                    parentId, titleOf(parentId, rows), rows.all { it.movie },
                )
            }
        )
        // getValue throws unless keys() returned a key for every parent. byParent always holds
        // every parentId found in all.
        val annotatedAll = all
            .map { it.copy(seriesTitle = titleOf(it.parentId, byParent.getValue(it.parentId))) }
            .map { it.copy(albumKey = albumKeys.getValue(it.parentId)) }
        val byAlbum = annotatedAll.groupBy { it.albumKey }
        // Seasons are counted per album over non-movie rows only.
        val aggregated = byAlbum
            .mapValues { album ->
                AnimeTvDownloadLabels.severalSeasons(
                    album.value.filterNot { it.movie }.map { it.season }
                )
            }
        // Rows sort by lowercase title, then album key, then season and episode order.
        val allRows = annotatedAll
            .map { it.copy(severalSeasons = aggregated[it.albumKey] == true) }
            .sortedWith(
                compareBy<AnimeTvDownloadRow.Episode>({ it.seriesTitle.lowercase() }, { it.albumKey })
                    .thenComparator { a, b -> AnimeTvDownloadAlbums.order.compare(entry(a), entry(b)) }
            )
        val albums = AnimeTvDownloadAlbums.sortAlbums(
            byAlbum.mapNotNull { (key, eps) ->
                val done = eps.filter { it.state == AnimeTvDownloadUiState.Done }
                // Albums are built from finished episodes only. An album whose episodes are all in
                // flight appears only under Active.
                if (done.isEmpty()) return@mapNotNull null
                // The episode with the lowest parent id provides the album title.
                val anyEp = done.minBy { it.parentId }
                // fileBytes is never negative, so the sum cannot be reduced by bad records.
                val byteSum = done.sumOf { it.fileBytes }
                val stats = buildList {
                    if (done.all { it.movie }) add(ctx.getString(R.string.wolf_download_movie))
                    else add(
                        ctx.resources.getQuantityString(
                            R.plurals.animetv_episode_count, done.size, done.size
                        )
                    )
                    if (byteSum > 0) add(Formatter.formatShortFileSize(ctx, byteSum))
                }
                AnimeTvDownloadRow.Album(
                    albumKey = key,
                    title = anyEp.seriesTitle,
                    posterUrl = eps.map { it.parentId }.distinct().sorted()
                        .firstNotNullOfOrNull { header(it)?.poster },
                    summary = stats.joinToString("  ·  "),
                    episodeIds = done.sortedWith { a, b ->
                        AnimeTvDownloadAlbums.order.compare(entry(a), entry(b))
                    }.map { it.id },
                )
            },
            title = { it.title }, key = { it.albumKey }
        )

        // Library summary: counts per kind plus the total size on disk.
        val totals = AnimeTvDownloadLabels.totalsByKind(
            byAlbum.values.map { rows ->
                AnimeTvDownloadLabels.isAnime(header(rows.first().parentId)?.type) to rows.map { it.movie }
            }
        )
        // An empty library gives an empty summary instead of zero counts.
        val summary = if (all.isEmpty()) "" else {
            (AnimeTvDownloadLabels.summaryParts(totals) { res, count ->
                ctx.resources.getQuantityString(res, count, count)
            } + listOfNotNull(totalBytes.takeIf { it > 0 }?.let { Formatter.formatShortFileSize(ctx, it) }))
                .joinToString("  ·  ")
        }
        return Triple(allRows, albums, summary)
    }

    private fun resolveState(
        status: VideoDownloadManager.DownloadType?,
        res: DownloadObjects.DownloadedFileInfoResult?,
        isQueued: Boolean,
    ): Pair<AnimeTvDownloadUiState, Int> {
        // Example: fileLength 300 MB of totalBytes 1200 MB gives 25. An unknown total gives 0.
        val pct = if (res != null && res.totalBytes > 0)
            ((res.fileLength * 100) / res.totalBytes).toInt().coerceIn(0, 100) else 0
        // An explicit status beats the queue and the file info. IsPaused still maps to
        // Downloading, and the paused flag is carried separately.
        return when (status) {
            VideoDownloadManager.DownloadType.IsDone -> AnimeTvDownloadUiState.Done to 100
            VideoDownloadManager.DownloadType.IsDownloading,
            VideoDownloadManager.DownloadType.IsPaused -> AnimeTvDownloadUiState.Downloading to pct

            VideoDownloadManager.DownloadType.IsPending -> AnimeTvDownloadUiState.Queued to pct
            else -> when {
                // Queue membership is checked before completeness, so a queued id never shows as
                // Done from a stale file record.
                isQueued -> AnimeTvDownloadUiState.Queued to pct
                // No known status: decide from the recorded file info.
                AnimeTvDownloadCompletion.isComplete(res) -> AnimeTvDownloadUiState.Done to 100
                res != null && res.fileLength > 0 -> AnimeTvDownloadUiState.Downloading to pct
                else -> AnimeTvDownloadUiState.None to 0
            }
        }
    }

    private fun sizeText(
        ctx: Application,
        state: AnimeTvDownloadUiState,
        res: DownloadObjects.DownloadedFileInfoResult,
    ): String? {
        val raw = when {
            state == AnimeTvDownloadUiState.Done && res.fileLength > 0 ->
                Formatter.formatShortFileSize(ctx, res.fileLength)

            // Renders like "12 MB / 48 MB". The spaces are swapped for non-breaking spaces below.
            res.totalBytes > 0 -> "${Formatter.formatShortFileSize(ctx, res.fileLength)} / " +
                    Formatter.formatShortFileSize(ctx, res.totalBytes)

            else -> null
        }
        // Never wrap: join the unit to its number with a non-breaking space so the label only
        // ever shrinks via ellipsize, never stacks the number and unit on two lines.
        return raw?.replace(' ', '\u00A0')
    }

    /**
     * Applies [transform] to every episode with [id]; publishes only when something changed.
     */
    private fun patchEpisode(id: Int, transform: (AnimeTvDownloadRow.Episode) -> AnimeTvDownloadRow.Episode) {
        var changed = false
        // The mapped list always replaces episodes, but publish() runs only when a transform
        // produced a different row.
        val next = episodes.map {
            if (it.id == id) transform(it).also { updated -> if (updated != it) changed = true } else it
        }
        episodes = next
        if (changed) publish()
    }

    /**
     * Plays a finished download from local storage; does nothing for other rows.
     * The file lookup runs on IO; a missing record shows a toast and reloads the list.
     */
    fun play(act: Activity?, row: AnimeTvDownloadRow.Episode) {
        act ?: return
        if (row.state != AnimeTvDownloadUiState.Done) return
        viewModelScope.launch {
            val uri = withContext(Dispatchers.IO) { buildLocalPlayUri(act, row) }
            if (uri == null) {
                CommonActivity.showToast(R.string.animetv_no_playback, Toast.LENGTH_SHORT)
                // The row said Done but the file or its record is gone — reconcile the list.
                load()
                return@launch
            }
            Log.i(TAG, "Playing local download id=${row.id} parent=${uri.parentId}")
            // Plays the single local file on its own.
            act.navigate(
                R.id.global_to_navigation_player,
                GeneratorPlayer.newInstance(DownloadFileGenerator(listOf(uri)), 0)
            )
        }
    }

    /**
     * Builds the player uri of a finished download from its stored records; the parent id
     * is the canonical series id when it can be verified.
     */
    internal fun buildLocalPlayUri(act: Activity, row: AnimeTvDownloadRow.Episode): ExtractorUri? {
        val res = VideoDownloadManager.getDownloadFileInfo(act, row.id) ?: return null
        // A record that is not yet complete is treated like a missing one, so playback does not
        // start on a partial file.
        if (!AnimeTvDownloadCompletion.isComplete(res)) return null
        val info = CloudStreamApp.getKey<DownloadObjects.DownloadedFileInfo>(
            "download_info",
            row.id.toString()
        ) ?: return null
        val header = CloudStreamApp.getKey<DownloadObjects.DownloadHeaderCached>(
            "download_header_cache",
            row.parentId.toString()
        )
        // The uri carries the canonical id. A resume header is written under it when it differs
        // from the stored parentId.
        val canonicalParent = canonicalSeriesId(row, header)
        // Make sure a resume header exists under the canonical series id.
        if (header != null && canonicalParent != row.parentId) {
            AnimeTvCanonicalIds.ensureResumeHeader(
                canonicalParent,
                header.apiName,
                header.url,
                header.name,
                header.poster,
                header.type
            )
        }
        return ExtractorUri(
            res.path,
            row.title,
            info.basePath,
            info.relativePath,
            info.displayName,
            row.id,
            canonicalParent,
            row.episode,
            row.season,
            row.seriesTitle,
            header?.type ?: TvType.Anime,
        )
    }

    /**
     * The series id derived from the header's url and api when one of its dubs yields this
     * row's own episode id; otherwise the stored parentId.
     */
    private fun canonicalSeriesId(
        row: AnimeTvDownloadRow.Episode,
        header: DownloadObjects.DownloadHeaderCached?,
    ): Int {
        // Without an episode number the canonical id cannot be verified, so the stored parent is
        // used.
        val episode = row.episode ?: return row.parentId
        header ?: return row.parentId
        val series = AnimeTvCanonicalIds.seriesId(header.url, header.apiName)
        // A match for any dub proves this row's id was derived from that series id.
        for (dub in DubStatus.entries) {
            if (AnimeTvCanonicalIds.episodeId(series, episode, row.season, dub.id) == row.id) {
                return series
            }
        }
        return row.parentId
    }

    /**
     * A paused row resumes through the download event; a stopped one is requeued from its
     * own resume package, or resumed through the event when there is none.
     */
    fun resume(act: Activity?, row: AnimeTvDownloadRow.Episode) {
        act ?: return
        // Rows that are neither paused nor stopped return without an action or a reload.
        if (row.paused) {
            VideoDownloadManager.downloadEvent(row.id to VideoDownloadManager.DownloadActionType.Resume)
        } else if (row.stopped) {
            val packet = VideoDownloadManager.getDownloadResumePackage(act, row.id)
            // Requeueing uses the stored resume package, so the request can be rebuilt without the
            // original screen.
            if (packet != null) DownloadQueueManager.addToQueue(packet.toWrapper())
            else VideoDownloadManager.downloadEvent(row.id to VideoDownloadManager.DownloadActionType.Resume)
        } else return
        scheduleReload()
    }

    /** Asks before deleting; unfinished rows use the cancel title. */
    fun confirmDelete(act: Activity?, row: AnimeTvDownloadRow.Episode, onDeleted: () -> Unit) {
        act ?: return
        // Blank parts are dropped. The message becomes, for example, "Title · S1 E3", or is empty
        // when nothing is known.
        val target = listOfNotNull(
            row.seriesTitle.takeIf { it.isNotBlank() },
            row.shownEpisode?.let {
                val season = row.shownSeason
                if (season != null) act.getString(R.string.animetv_season_episode_label, season, it)
                else act.getString(R.string.animetv_episode_label, it)
            },
        ).joinToString(" · ")
        AlertDialog.Builder(act)
            .setTitle(
                if (row.state == AnimeTvDownloadUiState.Done) R.string.animetv_delete_download_title
                else R.string.animetv_cancel_download_title
            )
            .setMessage(target)
            .setPositiveButton(R.string.delete) { _, _ ->
                onDeleted()
                delete(act, listOf(row))
            }
            .setNegativeButton(R.string.cancel, null)
            .show().setDefaultFocus()
    }

    /** Asks before deleting every episode of an album. */
    fun confirmDeleteAll(act: Activity?, header: AnimeTvDownloadRow.AlbumHeader, onDeleted: () -> Unit) {
        act ?: return
        // Only ids still present in the local list are deleted. A stale header with none of them
        // does nothing.
        val ids = header.episodeIds.toSet()
        val targets = episodes.filter { it.id in ids }
        if (targets.isEmpty()) return
        AlertDialog.Builder(act)
            .setTitle(R.string.wolf_download_delete_all_title)
            .setMessage(listOf(header.title, header.summary).filter { it.isNotBlank() }.joinToString(" · "))
            .setPositiveButton(R.string.delete) { _, _ ->
                onDeleted()
                delete(act, targets)
            }
            .setNegativeButton(R.string.cancel, null)
            .show().setDefaultFocus()
    }

    private fun delete(act: Activity, targets: List<AnimeTvDownloadRow.Episode>) {
        // The targets vanish from the local lists now; the delete callback reloads afterwards.
        removeLocally(targets.map { it.id }.toSet())
        // Unfinished rows are cancelled in the queue.
        for (t in targets) {
            // Any unfinished row, partial or queue-only, is cancelled in the queue by id.
            if (t.state != AnimeTvDownloadUiState.Done) DownloadQueueManager.cancelDownload(t.id)
        }
        // This covers every row with a cached record, finished or partial. Queue-only rows have no
        // files to delete.
        val doneIds = targets.filterNot { it.queueOnly }.map { it.id }.toSet()
        if (doneIds.isEmpty()) { scheduleReload(); return }
        VideoDownloadManager.deleteFilesAndUpdateSettings(act, doneIds, viewModelScope) {
            // The completion callback may arrive off-main, so the reload is routed through onMain.
            onMain { scheduleReload() }
        }
    }

    /**
     * An album that loses all its episodes is removed. publish() then returns to root if that
     * album was open.
     */
    private fun removeLocally(ids: Set<Int>) {
        episodes = episodes.filterNot { it.id in ids }
        albums = albums.mapNotNull { album ->
            val rest = album.episodeIds.filterNot { it in ids }
            when {
                rest.isEmpty() -> null
                rest.size != album.episodeIds.size -> album.copy(episodeIds = rest)
                else -> album
            }
        }
        publish()
    }

    companion object {
        private const val TAG = "AnimeTV.Downloads"

        /** One status/progress burst (e.g. "download all") collapses into a single reload. */
        private const val RELOAD_DEBOUNCE_MS = 400L

        /** Live progress older than this counts as stalled. */
        private const val STALL_MS = 8000L

        /** A row's place in its album's order. */
        internal fun buildAllEntry(e: AnimeTvDownloadRow.Episode) = AnimeTvDownloadAlbums.Entry(
            id = e.id, title = e.seriesTitle, season = e.season, episode = e.episode
        )
    }
}
