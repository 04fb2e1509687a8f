/*
 * Plays a live channel with one ExoPlayer, which exists from binding creation until onDestroyView
 * and sends its requests through the app's shared OkHttp client. Once stored data is restored and
 * an index is available, play resolves the channel, records it as last played and recent, and
 * starts the first of its ordered streams. Each player error advances to the next stream. Running
 * out of streams shows an unavailable message and reports a failure. Reaching the ready state
 * hides the status and reports a success, once per stream. While the fragment is resumed, remote
 * keys switch channels through the play queue.
 */
package com.elvarex.cloudstream3.ui.wolf.live

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.databinding.FragmentWolfLivetvPlayerBinding
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.wolf.quran.QuranEngine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Plays one live channel: its streams in [LiveHealth.orderedStreams] order, moving to the next one
 * when a stream fails, and reports the outcome to the channel's health. Channel up/down steps
 * through [LivePlayQueue]; each channel played goes to the recent list and [LivePlayQueue.lastPlayed].
 */
class LiveTvPlayerFragment : BaseFragment<FragmentWolfLivetvPlayerBinding>(BindingCreator.Inflate(FragmentWolfLivetvPlayerBinding::inflate)) {

    private var player: ExoPlayer? = null
    private var channelId: String? = null
    private var streams: List<LiveStream> = emptyList()
    /**
     * Index into streams of the stream being tried; -1 before the first, so the increment in
     * nextStream lands on 0.
     */
    private var streamAt = -1
    /**
     * The streamAt value already reported as a success, so repeated ready states of the same
     * stream report only once.
     */
    private var reportedAt = -1
    private var keyListener: ((Pair<KeyEvent?, Boolean>) -> Boolean)? = null

    override fun onBindingCreated(binding: FragmentWolfLivetvPlayerBinding) {
        val context = requireContext()
        QuranEngine.pauseForVideo()
        val exo = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(app.baseClient)))
            .build()
        exo.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.w(TAG, "stream ${streamAt + 1} of $channelId failed: ${error.errorCodeName}")
                nextStream()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) playing()
            }
        })
        player = exo
        binding.wolfLivePlayerView.player = exo
        binding.wolfLivePlayerStatus.setText(R.string.wolf_live_player_connecting)

        // Without a channel argument the player stays built but nothing plays.
        val id = requireArguments().getString(ARG_CHANNEL) ?: return
        WolfLiveTv.restoreAsync(context)
        viewLifecycleOwner.lifecycleScope.launch {
            // Suspends until some index has been published, whether restored from disk or fetched.
            // The coroutine is tied to the view's lifecycle, so it is cancelled if the view is
            // destroyed first.
            WolfLiveTv.snapshot.first { it.index != null }
            play(id)
        }
    }

    private fun play(id: String) {
        val binding = binding ?: return
        val snapshot = WolfLiveTv.snapshot.value
        val channel = snapshot.index?.channels?.firstOrNull { it.id == id }
        channelId = id
        LivePlayQueue.lastPlayed = id
        WolfLiveTv.update(requireContext()) { it.withRecent(id) }
        binding.wolfLivePlayerTitle.text = channel?.name.orEmpty()
        // A channel missing from the index gives an empty list, so nextStream below at once shows
        // the unavailable status and reports a failure.
        streams = channel?.let { LiveHealth.orderedStreams(it, snapshot.health[id]) }.orEmpty()
        streamAt = -1
        reportedAt = -1
        nextStream()
    }

    private fun nextStream() {
        val binding = binding ?: return
        val exo = player ?: return
        val id = channelId ?: return
        streamAt++
        val stream = streams.getOrNull(streamAt)
        if (stream == null) {
            exo.stop()
            binding.wolfLivePlayerStatus.setText(R.string.wolf_live_player_unavailable)
            binding.wolfLivePlayerStatus.isVisible = true
            WolfLiveTv.reportFailure(requireContext(), id)
            return
        }
        // Example: the second of three streams has streamAt 1 and shows the trying text with 2 and
        // 3.
        binding.wolfLivePlayerStatus.text = if (streamAt == 0) getString(R.string.wolf_live_player_connecting)
        else getString(R.string.wolf_live_player_trying, streamAt + 1, streams.size)
        binding.wolfLivePlayerStatus.isVisible = true
        // HLS streams get the M3U8 MIME type set explicitly, so the factory picks the HLS source
        // whatever the URL looks like.
        exo.setMediaItem(
            MediaItem.Builder().setUri(stream.url)
                .apply { if (stream.hls) setMimeType(MimeTypes.APPLICATION_M3U8) }
                .build()
        )
        exo.prepare()
        exo.playWhenReady = true
    }

    private fun playing() {
        val id = channelId ?: return
        val stream = streams.getOrNull(streamAt) ?: return
        binding?.wolfLivePlayerStatus?.isVisible = false
        // STATE_READY recurs after rebuffering; only the first ready state per stream reaches the
        // health report.
        if (reportedAt == streamAt) return
        reportedAt = streamAt
        WolfLiveTv.reportSuccess(requireContext(), id, stream.url)
    }

    /** Plays the channel [step] places away in the queue, wrapping at its ends. */
    private fun zap(step: Int): Boolean {
        val ids = LivePlayQueue.ids
        val at = ids.indexOf(channelId)
        // Returning false leaves the key unconsumed when the current channel is not in the queue
        // or there is no other channel to switch to.
        if (at < 0 || ids.size < 2) return false
        // mod keeps the index non-negative: with 5 ids, index 0 and step -1 give 4, and index 4
        // and step 1 give 0.
        play(ids[(at + step).mod(ids.size)])
        return true
    }

    private fun onKey(event: KeyEvent?, consumed: Boolean): Boolean {
        // Only key-down events that nothing else consumed count, so each press switches on its
        // down event and its key-up does nothing.
        if (consumed || event?.action != KeyEvent.ACTION_DOWN) return false
        return when (event.keyCode) {
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_MEDIA_NEXT -> zap(1)
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS -> zap(-1)
            else -> false
        }
    }

    override fun onResume() {
        super.onResume()
        val listener = { (event, consumed): Pair<KeyEvent?, Boolean> -> onKey(event, consumed) }
        keyListener = listener
        CommonActivity.keyEventListener = listener
    }

    override fun onPause() {
        // Clears the activity's listener only if it is still this fragment's own, so a listener
        // another screen installed meanwhile stays in place.
        if (CommonActivity.keyEventListener === keyListener) CommonActivity.keyEventListener = null
        keyListener = null
        super.onPause()
    }

    override fun onDestroyView() {
        // The view is detached from the player before the player is released.
        binding?.wolfLivePlayerView?.player = null
        player?.release()
        player = null
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "LiveTvPlayer"
        private const val ARG_CHANNEL = "wolf_live_channel"

        fun args(channelId: String): Bundle = bundleOf(ARG_CHANNEL to channelId)
    }
}
