/*
 * Plays a VideoGenerator's videos in ExoPlayer. The generator is reached through a process-wide
 * map, under an id that newInstance puts in the arguments. onViewCreated builds the player from
 * the stored settings and starts loadLinks, which collects the links on the IO dispatcher;
 * nextLink then tries them one at a time. A playback error moves to the next link. STATE_READY
 * triggers the one-time resume seek and starts the 10-second save loop, and STATE_ENDED either
 * plays the offered next episode or saves. savePosition is where progress, Continue Watching,
 * next-up and sync are written.
 */
package com.elvarex.cloudstream3.ui.player

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.preference.PreferenceManager
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.ui.animetv.AnimeTvContinueWatching
import com.elvarex.cloudstream3.ui.animetv.AnimeTvNextUp
import com.elvarex.cloudstream3.ui.animetv.AnimeTvPlaybackHelper
import com.elvarex.cloudstream3.ui.animetv.AnimeTvResumeSelector
import com.elvarex.cloudstream3.ui.contentlayer.FallbackRepoLinkGenerator
import com.elvarex.cloudstream3.ui.home.HomeViewModel
import com.elvarex.cloudstream3.ui.result.ResultEpisode
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import com.elvarex.cloudstream3.wolf.account.WolfSync
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The in-app player: resolves the generator's links, plays them in order through ExoPlayer (a link
 * that fails hands over to the next; when a fallback generator runs out, it moves to the next
 * source), keeps the watch position (resume, Continue Watching, next-up and sync) and offers the
 * next episode once the playing one is finished.
 */
class GeneratorPlayer : Fragment() {
    private var generator: VideoGenerator<*>? = null
    private var player: ExoPlayer? = null
    /**
     * loadLinks replaces links as a whole. linkAt starts at -1, so the first nextLink moves to
     * index 0.
     */
    private var links: List<Pair<ExtractorLink?, ExtractorUri?>> = emptyList()
    private var linkAt = -1
    /**
     * Makes the resume seek and the start of the save loop happen once for this fragment, not on
     * every STATE_READY after rebuffering or a change of link.
     */
    private var resumed = false
    private var autoplayNext = true
    /** The series and the episode the Next button offers, while it shows. */
    private var offered: Pair<Int, DataStoreHelper.EpisodeRef>? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Saves, then posts itself again, so the position is written every SAVE_EVERY_MS (10 s) until
     * onDestroyView removes it.
     */
    private val saver = object : Runnable {
        override fun run() {
            savePosition()
            handler.postDelayed(this, SAVE_EVERY_MS)
        }
    }

    /** What the player reports: resolving, playing, failed. */
    var status: String = ""
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_player, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Null when there are no arguments or the map no longer holds the id; loadLinks then shows
        // no links.
        generator = arguments?.let { generators[it.getInt(ARG_GENERATOR)] }
        val context = requireContext()
        // The player settings (Settings → Advanced), in the forms the settings screen stores.
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        // -1 lets ExoPlayer fall back to another decoder, 1 keeps only software decoders, and any
        // other value keeps the full list with no fallback.
        val software = settings.getInt("player_software_decoding", -1)
        // A value of zero, the default, leaves ExoPlayer's own default in place. For example, 30 s
        // becomes 30000 ms and 64 MB becomes 67108864 bytes.
        val bufferMs = settings.getInt("player_buffer_time_sec", 0) * 1000
        val ramBytes = settings.getInt("player_buffer_ram_mb", 0) * 1024 * 1024
        val diskBytes = settings.getInt("player_buffer_disk_mb", 0) * 1024L * 1024
        // Network reads go through the app's OkHttp client, while DefaultDataSource still opens
        // local uris such as downloads.
        var source: DataSource.Factory = DefaultDataSource.Factory(context, OkHttpDataSource.Factory(app.baseClient))
        // With a disk size set, a cache from diskCache sits in front of that source.
        if (diskBytes > 0) source = CacheDataSource.Factory().setCache(diskCache(context, diskBytes)).setUpstreamDataSourceFactory(source)
        val exo = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(source))
            .setRenderersFactory(DefaultRenderersFactory(context).setEnableDecoderFallback(software < 0)
                .setMediaCodecSelector { mime, secure, tunneling ->
                    MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling).filter { software != 1 || it.softwareOnly }
                })
            .setLoadControl(DefaultLoadControl.Builder().apply {
                // The minimum and maximum buffer both take the same duration; the thresholds for
                // starting playback keep ExoPlayer's defaults.
                if (bufferMs > 0) setBufferDurationsMs(bufferMs, bufferMs, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                    DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                if (ramBytes > 0) setTargetBufferBytes(ramBytes)
            }.build())
            .build()
        exo.playWhenReady = !settings.getBoolean("player_start_paused", false)
        autoplayNext = settings.getBoolean("player_autoplay_next", true)
        exo.addListener(object : Player.Listener {
            // Any playback error moves on to the next link instead of stopping on the error.
            override fun onPlayerError(error: PlaybackException) = nextLink()

            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> ready()
                    // Autoplay happens only while the fragment is resumed, so a video that
                    // finishes in the background does not open another screen. playNext saves
                    // first.
                    Player.STATE_ENDED -> if (autoplayNext && isResumed) playNext() else savePosition()
                }
            }
        })
        player = exo
        // With the speed button off, the controls offer no playback speed.
        view.findViewById<PlayerView>(R.id.player_view).player = if (settings.getBoolean("player_speed", true)) exo else
            object : ForwardingPlayer(exo) {
                override fun isCommandAvailable(command: Int) = command != Player.COMMAND_SET_SPEED_AND_PITCH && super.isCommandAvailable(command)
                override fun getAvailableCommands() = super.getAvailableCommands().buildUpon().remove(Player.COMMAND_SET_SPEED_AND_PITCH).build()
            }
        view.findViewById<Button>(R.id.player_next).setOnClickListener { playNext() }
        val limit = settings.getInt("player_limit_title", 0)
        // A limit of 0, or one at least the title's length, shows the title in full. For example,
        // a limit of 10 on a 25-character title shows 10 characters and an ellipsis.
        title()?.let { view.findViewById<TextView>(R.id.player_title).text = if (limit in 1 until it.length) it.take(limit) + "…" else it }
        loadLinks()
    }

    /**
     * The header and the episode name, joined by a middle dot; when both are the same it appears
     * once.
     */
    private fun title(): String? = when (val video = generator?.videos?.firstOrNull()) {
        is ResultEpisode -> listOfNotNull(video.headerName, video.name).distinct().joinToString(" · ")
        is ExtractorUri -> listOfNotNull(video.headerName, video.name).distinct().joinToString(" · ")
        else -> null
    }

    /**
     * Keeps status in step with the label on screen; an empty text hides the label.
     */
    private fun show(text: String) {
        status = text
        view?.findViewById<TextView>(R.id.player_status)?.apply {
            this.text = text
            isVisible = text.isNotEmpty()
        }
    }

    private fun loadLinks() {
        val gen = generator ?: return show(getString(R.string.player_no_links))
        show(getString(R.string.player_loading_links))
        // Runs in the view's lifecycle scope, so leaving the view cancels the load.
        viewLifecycleOwner.lifecycleScope.launch {
            val found = ArrayList<Pair<ExtractorLink?, ExtractorUri?>>()
            withContext(Dispatchers.IO) {
                // The callback may run on other threads, so additions are synchronized.
                // runCatching keeps a provider failure from ending the load, and the links
                // collected before it are still played.
                runCatching {
                    // Only offset 0 is resolved, and subtitles are dropped.
                    gen.generateLinks(false, LOADTYPE_INAPP, { synchronized(found) { found += it } }, {}, 0, false)
                }
            }
            // A copy of what was collected replaces links, and linkAt is reset so nextLink starts
            // at the first link.
            links = synchronized(found) { found.toList() }
            linkAt = -1
            nextLink()
        }
    }

    /** Plays the next link; past the last one a fallback generator moves to its next source. */
    private fun nextLink() {
        val exo = player ?: return
        // linkAt moves before the read, so after loadLinks sets it to -1 the first call plays
        // index 0.
        linkAt++
        val (link, uri) = links.getOrNull(linkAt) ?: run {
            val gen = generator
            // When skipFailedProvider returns true for a fallback generator, links are loaded
            // again. Otherwise playback stops and the no-links message shows.
            if (gen is FallbackRepoLinkGenerator && gen.skipFailedProvider()) return loadLinks()
            exo.stop()
            return show(getString(R.string.player_no_links))
        }
        val item = MediaItem.Builder()
        // A local uri takes precedence over a link. An M3U8 link gets its mime type set outright,
        // because an HLS URL need not end in .m3u8 for ExoPlayer to infer the type.
        if (uri != null) item.setUri(uri.uri) else if (link != null) {
            item.setUri(link.url)
            if (link.type == ExtractorLinkType.M3U8) item.setMimeType(MimeTypes.APPLICATION_M3U8)
        }
        show(getString(R.string.player_opening, link?.name ?: uri?.name ?: ""))
        exo.setMediaItem(item.build())
        exo.prepare()
    }

    private fun ready() {
        val exo = player ?: return
        (generator as? FallbackRepoLinkGenerator)?.markSelectedPlayed()
        show("")
        // Seeks once, and only when AnimeTvResumeSelector accepts the stored fraction and
        // position. For example, 600000 of 1200000 ms gives 0.5, and an unknown duration gives 0.
        if (!resumed) {
            resumed = true
            val pos = DataStoreHelper.getViewPos(generator?.getId(0))
            if (pos != null && AnimeTvResumeSelector.isResumable(
                    if (pos.duration > 0) pos.position.toFloat() / pos.duration else 0f, pos.position)) {
                exo.seekTo(pos.position)
            }
            handler.postDelayed(saver, SAVE_EVERY_MS)
        }
    }

    /** Writes the position under the video's id, moves Continue Watching to it and notes it for next-up and sync. */
    fun savePosition() {
        val exo = player ?: return
        // Nothing is saved until the duration is known and positive, which also keeps the
        // divisions below from dividing by zero.
        val duration = exo.duration.takeIf { it > 0 } ?: return
        val position = exo.currentPosition
        val id = generator?.getId(0) ?: return
        val video = generator?.videos?.firstOrNull()
        val episode = video as? ResultEpisode
        val local = video as? ExtractorUri
        // These values come from a ResultEpisode or, for a download, from an ExtractorUri; either
        // may leave them null.
        val parentId = episode?.parentId ?: local?.parentId
        val number = episode?.episode ?: local?.episode
        val season = episode?.season ?: local?.season
        DataStoreHelper.setViewPosAt(id, position, duration, System.currentTimeMillis())
        // When next-up does not take the progress, Continue Watching moves to this episode, and
        // the last flag marks a local file.
        if (!AnimeTvNextUp.onProgress(parentId, id, position, duration)) {
            DataStoreHelper.setLastWatched(parentId, id, number, season, local != null)
        }
        WolfSync.noteProgress(parentId, id, season, number, position, duration,
            episode?.headerName ?: local?.headerName, episode?.apiName, null, episode?.poster, episode?.tvType ?: local?.tvType)
        // A stale plan must not steer the viewer: only one made for the playing episode offers its next.
        val next = DataStoreHelper.getNextPlan(parentId)?.takeIf { id in it.fromEpisodeIds }?.next
        // The Next button is offered only with a parent id, a plan made for this episode, and a
        // fraction AnimeTvResumeSelector counts as completed. For example, 1150000 of 1200000 ms
        // gives about 0.96.
        offered = parentId?.let { p -> next?.takeIf { AnimeTvResumeSelector.isCompleted(position.toFloat() / duration) }?.let { p to it } }
        view?.findViewById<Button>(R.id.player_next)?.apply {
            isVisible = offered != null
            // The label shows the plan's episode number, or 0 when it has none, even while the
            // button is hidden.
            if (next != null) text = getString(R.string.player_next_episode, next.episode ?: 0)
        }
    }

    /**
     * Plays the offered episode in this player's place, the way Continue Watching does (the title's
     * details, then the details' play); the finished one is saved first.
     */
    private fun playNext() {
        // Saving first refreshes offered, so an episode that has only just finished still offers
        // its next.
        savePosition()
        val (parentId, next) = offered ?: return
        val activity = requireActivity()
        // Leaves the player, then opens the next title in the activity's scope, which outlives
        // this fragment.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.lifecycleScope.launch {
            // Looks up the series' Continue Watching entry on IO; without one, nothing opens.
            val resume = withContext(Dispatchers.IO) { HomeViewModel.getResumeWatching()?.firstOrNull { it.parentId == parentId } }
                ?: return@launch
            AnimeTvPlaybackHelper.playContinueWatching(activity, AnimeTvContinueWatching.resumeCard(activity, resume, emptySet(), emptySet(),
                resumeEpisodeId = next.episodeId, resumeEpisode = next.episode, resumeSeason = next.season))
        }
    }

    override fun onPause() {
        // Keeps the position when the player leaves the foreground.
        savePosition()
        super.onPause()
    }

    override fun onDestroyView() {
        // Stops the save loop before release, so no save runs once the player is gone.
        handler.removeCallbacks(saver)
        player?.release()
        player = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Across a configuration change the same bundle names the generator again, so its entry is
        // kept; otherwise the entry is removed.
        if (activity?.isChangingConfigurations != true) arguments?.let { generators.remove(it.getInt(ARG_GENERATOR)) }
        super.onDestroy()
    }

    companion object {
        private const val ARG_GENERATOR = "player_generator"
        private const val SAVE_EVERY_MS = 10_000L
        private val ids = AtomicInteger()
        /**
         * newInstance adds an entry under a fresh id, and onDestroy removes it.
         */
        private val generators = ConcurrentHashMap<Int, VideoGenerator<*>>()

        /**
         * Keyed by folder path and byte size, so a change in either builds a new cache.
         */
        private var disk: Pair<String, SimpleCache>? = null

        /** The player's disk cache in cacheDir, of [bytes]; a folder takes one cache at a time, so it is kept until the size or folder changes. */
        private fun diskCache(context: Context, bytes: Long): SimpleCache {
            val dir = File(context.cacheDir, "exoplayer")
            // The same folder and size reuse the open cache; 100 MB, for example, is keyed as the
            // path plus ":104857600".
            disk?.takeIf { it.first == "${dir.path}:$bytes" }?.let { return it.second }
            // The old cache is released before a new one opens the same folder.
            disk?.second?.release()
            return SimpleCache(dir, LeastRecentlyUsedCacheEvictor(bytes), StandaloneDatabaseProvider(context))
                .also { disk = "${dir.path}:$bytes" to it }
        }

        /** The player's arguments; the generator stays in this process, the bundle names it. */
        fun newInstance(generator: VideoGenerator<*>, syncData: Int, extra: Any? = null): Bundle {
            // Each call takes the next id, so two players never share an entry.
            val id = ids.incrementAndGet()
            generators[id] = generator
            return bundleOf(ARG_GENERATOR to id)
        }
    }
}
