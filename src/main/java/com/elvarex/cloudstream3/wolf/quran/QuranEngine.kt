package com.elvarex.cloudstream3.wolf.quran

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.contentlayer.quran.QuranCatalog
import com.elvarex.cloudstream3.contentlayer.quran.QuranLibrary
import com.elvarex.cloudstream3.contentlayer.quran.QuranMode
import com.elvarex.cloudstream3.contentlayer.quran.QuranProgress
import com.elvarex.cloudstream3.contentlayer.quran.QuranQueue
import com.elvarex.cloudstream3.contentlayer.quran.QuranRecording
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.wolf.account.WolfAccount
import com.elvarex.cloudstream3.wolf.platform.WolfAccess
import com.elvarex.cloudstream3.wolf.platform.WolfActivation
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The Quran player, shared process-wide.
 *
 * It plays a whole [QuranRecording] as one ExoPlayer queue under a [QuranMode], so Surahs follow each
 * other without reloading. Queue/mode logic is delegated to [QuranQueue]; everything here is
 * transport and state.
 */
object QuranEngine {

    private const val TAG = "QuranEngine"
    const val SEEK_STEP_MS = 10_000L

    private val main = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null
    private var appContext: Context? = null

    private var recording: QuranRecording? = null
    private var mode: QuranMode = QuranMode.COMPLETE

    // Set once a Surah has finished and playback stopped on the item that follows it.
    private var finished = false

    private var problem: Problem? = null

    /** Why playback failed or couldn't start. */
    enum class Problem { NETWORK, MISSING, DECODER, ACCOUNT, OTHER }

    data class Session(
        val recordingId: Int,
        val reciterId: Int,
        val surah: Int,
        val mode: QuranMode,
        val playing: Boolean,
        val buffering: Boolean,
        val finished: Boolean = false,
        val problem: Problem? = null,
        /** When the sleep timer will pause playback; null when it isn't running. */
        val sleepAt: Long? = null,
    )

    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session

    fun player(): Player? = player

    private val saver = object : Runnable {
        override fun run() {
            val exo = player ?: return
            if (exo.isPlaying) {
                save()
                appContext?.let(QuranSync::notePlaying)
            }
            // Reposts itself while a player exists, paused or not; only stop() removes it. A null
            // player ends the loop without reposting.
            main.postDelayed(this, SAVE_EVERY_MS)
        }
    }

    // Pauses playback when the sleep timer runs out; [sleepAt] is on the elapsedRealtime clock.
    private var sleepAt: Long? = null
    private val sleeper = Runnable {
        sleepAt = null
        Log.i(TAG, "sleep timer: pausing")
        pause()
    }

    fun setSleepTimer(minutes: Int) {
        clearSleep()
        // Zero or a negative value, or no loaded recording, only clears the timer and publishes.
        if (minutes > 0 && recording != null) {
            // The multiplication is in Long, so large minute values don't overflow Int; 30 minutes
            // gives 1_800_000 ms.
            sleepAt = SystemClock.elapsedRealtime() + minutes * 60_000L
            main.postDelayed(sleeper, minutes * 60_000L)
        }
        publish()
    }

    private fun clearSleep() {
        main.removeCallbacks(sleeper)
        sleepAt = null
    }

    /**
     * Plays [surah] of [rec]. Returns the [Problem] when the account can't play or the surah is
     * missing, null when playback started.
     */
    fun play(context: Context, rec: QuranRecording, surah: Int, startMs: Long, playMode: QuranMode): Problem? {
        val c = context.applicationContext
        if (!WolfAccount.isSignedIn(c)) return Problem.ACCOUNT
        // A failure while reading access counts as not locked, because getOrNull gives null, which
        // isn't Locked.
        if (runCatching { WolfActivation.access(c) }.getOrNull() is WolfAccess.Locked) return Problem.ACCOUNT
        if (!rec.has(surah)) return Problem.MISSING

        appContext = c
        val catalog = QuranCatalogRepo.catalog.value
        val exo = ensurePlayer(c)

        // Reuse the loaded queue when it's the same recording, so switching surah doesn't reload it.
        val sameRecording = recording?.id == rec.id && exo.mediaItemCount == rec.surahs.size
        recording = rec
        mode = playMode
        finished = false
        problem = null
        applyMode(exo)

        // The surah was checked with rec.has above before this lookup.
        val index = rec.surahs.indexOf(surah)
        if (sameRecording) {
            // A negative start position is raised to 0.
            exo.seekTo(index, startMs.coerceAtLeast(0L))
        } else {
            exo.setMediaItems(rec.surahs.map { item(c, catalog, rec, it) }, index, startMs.coerceAtLeast(0L))
        }
        // Only an idle player needs prepare: the first start, or after stop() or a failed load.
        if (exo.playbackState == Player.STATE_IDLE) exo.prepare()
        exo.playWhenReady = true
        startService(c)
        publish()
        save()
        QuranSync.flushSoon(c)
        // Removed before posting so repeated play() calls keep a single save loop instead of
        // stacking them.
        main.removeCallbacks(saver)
        main.postDelayed(saver, SAVE_EVERY_MS)
        return null
    }

    fun resume() {
        val exo = player ?: return
        val c = appContext ?: return
        if (recording == null) return
        if (runCatching { WolfActivation.access(c) }.getOrNull() is WolfAccess.Locked) return
        // After a failed load the player sits idle; re-prepare first so a retry actually retries.
        if (problem != null || exo.playbackState == Player.STATE_IDLE) {
            problem = null
            exo.prepare()
        }
        // An ended player restarts the current surah from 0 instead of staying at its end.
        if (exo.playbackState == Player.STATE_ENDED) exo.seekTo(exo.currentMediaItemIndex, 0L)
        finished = false
        exo.playWhenReady = true
        startService(c)
        publish()
    }

    fun pause() {
        val exo = player ?: return
        if (recording == null) return
        exo.playWhenReady = false
        save()
        appContext?.let(QuranSync::flushSoon)
        publish()
    }

    fun togglePlay() {
        val exo = player ?: return
        // With a problem set this always goes to resume(), which re-prepares, so the button acts
        // as a retry.
        if (exo.playWhenReady && problem == null) pause() else resume()
    }

    /** Stops playback and forgets the recording. */
    fun stop() {
        val exo = player ?: return
        if (recording != null) save()
        clearSleep()
        main.removeCallbacks(saver)
        recording = null
        finished = false
        problem = null
        exo.playWhenReady = false
        // Stopped and cleared so the next play() can't reuse this queue.
        exo.stop()
        exo.clearMediaItems()
        appContext?.let {
            QuranSync.flushSoon(it)
            it.stopService(Intent(it, QuranPlaybackService::class.java))
        }
        // Set directly because recording is already null, which is the same result publish() would
        // give.
        _session.value = null
    }

    /** Pauses Quran audio when video playback starts. Safe when idle. */
    fun pauseForVideo() {
        val exo = player ?: return
        if (exo.playWhenReady) {
            Log.i(TAG, "paused for video playback")
            pause()
        }
    }

    /** Stops playback after the account lost access. Posted to the main thread; safe when idle. */
    fun stopForAccount() {
        // Runs on the main looper, the same thread as the saver, the sleeper and the play calls.
        main.post { if (recording != null) stop() }
    }

    fun next() = step(+1)
    fun previous() = step(-1)

    private fun step(direction: Int) {
        val exo = player ?: return
        val rec = recording ?: return
        val from = rec.surahs.getOrNull(exo.currentMediaItemIndex) ?: return
        val to = if (direction > 0) QuranQueue.next(rec.surahs, from) else QuranQueue.previous(rec.surahs, from)
        if (to == null) return
        // Counts a finished surah as playing, so skipping after the queue paused at the end starts
        // the new surah instead of staying paused.
        val wasPlaying = exo.playWhenReady || finished
        finished = false
        // A manual skip is also a retry: the surah you land on may load when the failed one didn't.
        if (problem != null) {
            problem = null
            exo.prepare()
        }
        exo.seekTo(rec.surahs.indexOf(to), 0L)
        exo.playWhenReady = wasPlaying
        save()
        appContext?.let(QuranSync::flushSoon)
        publish()
    }

    fun seekBy(deltaMs: Long) {
        val exo = player ?: return
        if (recording == null) return
        // Unknown or zero duration makes this a no-op.
        val duration = exo.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: return
        // Keeps the target at least one second before the end, so a forward skip never lands on
        // the end itself; duration 120_000 at 115_000 plus 10_000 seeks to 119_000. Under one
        // second the upper bound becomes 0.
        exo.seekTo((exo.currentPosition + deltaMs).coerceIn(0L, (duration - 1_000L).coerceAtLeast(0L)))
    }

    /** Absolute seek; [seekBy] is the relative one. */
    fun seekTo(positionMs: Long) {
        val exo = player ?: return
        if (recording == null) return
        exo.seekTo(positionMs.coerceAtLeast(0L))
    }

    /**
     * Changes the playback mode live and stores it in the settings. Nothing is replayed; the new
     * mode is applied to the running player.
     */
    fun setMode(context: Context, newMode: QuranMode) {
        mode = newMode
        player?.let { applyMode(it) }
        val c = context.applicationContext
        // Falls back to the device clock when no trusted time is available.
        val now = WolfPlatformStore.trustedNow(c) ?: System.currentTimeMillis()
        QuranStore.update(c) { s ->
            QuranLibrary.setSettings(s, s.settings.copy(mode = newMode.key), now)
        }
        if (recording != null) save()
        QuranSync.flushSoon(c)
        publish()
    }

    fun currentSurah(): Int? {
        val exo = player ?: return null
        val rec = recording ?: return null
        return rec.surahs.getOrNull(exo.currentMediaItemIndex)
    }

    // ────────────────────────────────────────────────────────────────────────────────────────────

    private fun applyMode(p: ExoPlayer) {
        val behavior = QuranQueue.behavior(mode)
        p.pauseAtEndOfMediaItems = behavior.pauseAtEnd
        // repeatOne is checked first, so it wins when both flags are set.
        p.repeatMode = when {
            behavior.repeatOne -> Player.REPEAT_MODE_ONE
            behavior.repeatAll -> Player.REPEAT_MODE_ALL
            else -> Player.REPEAT_MODE_OFF
        }
    }

    /** One queue item per Surah, with the metadata the media session shows. */
    private fun item(context: Context, catalog: QuranCatalog?, rec: QuranRecording, surah: Int): MediaItem {
        val arabic = AnimeTvLanguage.isArabic(context)
        // Without a catalog the title is just the surah number.
        val surahName = catalog?.surah(surah)?.let { if (arabic) it.nameAr else it.nameEn } ?: surah.toString()
        val reciterName = catalog?.reciter(rec.reciterId)?.let { if (arabic) it.nameAr else it.nameEn }
        val recordingName = if (arabic) rec.nameAr else rec.nameEn
        return MediaItem.Builder()
            .setMediaId("${rec.id}:$surah")
            .setUri(rec.audioUrl(surah))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(surahName)
                    .setArtist(reciterName)
                    .setAlbumTitle(recordingName)
                    .setArtworkData(QuranBackgrounds.artwork(context), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                    .setTrackNumber(surah)
                    .setTotalTrackCount(rec.surahs.size)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .build(),
            )
            .build()
    }

    private fun ensurePlayer(context: Context): ExoPlayer {
        // Only the first call builds a player, so the listener is attached once.
        player?.let { return it }
        // Audio goes through the app's shared OkHttp client.
        val factory = OkHttpDataSource.Factory(app.baseClient)
        val exo = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(factory))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK) // keep playing with the screen off and over Wi-Fi
            .build()
        exo.addListener(listener)
        player = exo
        return exo
    }

    private val listener = object : Player.Listener {

        // ExoPlayer moves on to the next Surah by itself; keep the saved position and the session current.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            if (mediaItem == null || recording == null) return
            // A seek transition, including the one in surahFinished, leaves finished unchanged; an
            // automatic move to the next item clears it.
            if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) finished = false
            save()
            appContext?.let(QuranSync::flushSoon)
            publish()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (recording == null) return
            if (playbackState == Player.STATE_ENDED) {
                surahFinished()
                return
            }
            publish()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (recording == null) return
            // Any play request clears the finished state.
            if (playWhenReady) finished = false
            // Paused at the end of an item: what follows is decided by the finish logic.
            if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
                surahFinished()
                return
            }
            if (!playWhenReady) {
                save()
                appContext?.let(QuranSync::flushSoon)
            }
            publish()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) = publish()

        override fun onPlayerError(error: PlaybackException) {
            if (recording == null) return
            problem = when (error.errorCode) {
                PlaybackException.ERROR_CODE_TIMEOUT,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> Problem.NETWORK
                PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
                PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> Problem.MISSING
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                PlaybackException.ERROR_CODE_DECODING_FAILED,
                PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED -> Problem.DECODER
                else -> Problem.OTHER
            }
            // Pause explicitly so the failed player doesn't keep playWhenReady set.
            Log.w(TAG, "playback error ${error.errorCodeName} on surah ${currentSurah()}")
            player?.playWhenReady = false
            // Keep the idle player wired to the recording so a retry resumes from the same surah
            // and position instead of throwing the session away.
            save()
            appContext?.let(QuranSync::flushSoon)
            publish()
        }
    }

    // The end of a Surah; what plays next is decided by [QuranQueue.afterFinish].
    private fun surahFinished() {
        val exo = player ?: return
        val rec = recording ?: return
        // Both the ENDED state and a pause at the end of an item lead here; once finished is set,
        // a second end signal for the same item returns without seeking again.
        if (finished) return

        val from = rec.surahs.getOrNull(exo.currentMediaItemIndex) ?: return
        val to = QuranQueue.afterFinish(rec.surahs, from, mode)

        finished = true
        exo.playWhenReady = false
        // This seek fires onMediaItemTransition with the SEEK reason, which leaves finished as it
        // is; the line below still sets it again.
        exo.seekTo(rec.surahs.indexOf(to), 0L)
        // Set again after the seek so the save and publish below report the finished state.
        finished = true
        save()
        appContext?.let(QuranSync::flushSoon)
        publish()
    }

    private fun save() {
        val exo = player ?: return
        val rec = recording ?: return
        val c = appContext ?: return
        // Nothing is stored for an empty queue.
        if (exo.mediaItemCount == 0) return
        val surah = rec.surahs.getOrNull(exo.currentMediaItemIndex) ?: return
        // An unknown duration is stored as 0, and the position is then left unclamped.
        val duration = exo.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: 0L
        val position = exo.currentPosition.coerceAtLeast(0L)
            .let { if (duration > 0) it.coerceAtMost(duration) else it }
        val now = WolfPlatformStore.trustedNow(c) ?: System.currentTimeMillis()
        QuranStore.update(c) { s ->
            QuranLibrary.record(
                s,
                QuranProgress(
                    recordingId = rec.id,
                    reciterId = rec.reciterId,
                    surah = surah,
                    positionMs = position,
                    durationMs = duration,
                    mode = mode.key,
                    updatedAt = now,
                ),
            )
        }
    }

    private fun publish() {
        val exo = player
        val rec = recording
        if (exo == null || rec == null) {
            _session.value = null
            return
        }
        _session.value = Session(
            recordingId = rec.id,
            reciterId = rec.reciterId,
            surah = rec.surahs.getOrNull(exo.currentMediaItemIndex) ?: rec.surahs.first(),
            mode = mode,
            playing = exo.playWhenReady && problem == null,
            buffering = exo.playbackState == Player.STATE_BUFFERING,
            finished = finished,
            problem = problem,
            sleepAt = sleepAt,
        )
    }

    private fun startService(context: Context) {
        // startService can throw, for example when the app is in the background on newer Android
        // versions; a failure is only logged and playback goes on.
        runCatching { context.startService(Intent(context, QuranPlaybackService::class.java)) }
            .onFailure { Log.w(TAG, "service start failed: ${it.message}") }
    }

    private const val SAVE_EVERY_MS = 10_000L
}
