/*
 * Runs a Media3 session service around the player owned by QuranEngine, so playback gets system
 * media controls and a notification. onCreate wires the notification provider, a tap-through
 * intent and the session, or stops at once if the engine has no player yet. onTaskRemoved stops
 * the service when nothing is actively playing, and onDestroy releases the session.
 */
package com.elvarex.cloudstream3.wolf.quran

import android.app.PendingIntent
import android.content.Intent

import androidx.media3.common.Player
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R

/**
 * Hosts the media session for the Quran player, with its own notification
 * channel and a session activity that brings [MainActivity] back to front.
 */
class QuranPlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // The engine must already have created its player before this service starts; otherwise
        // the service stops immediately and session stays null.
        val player = QuranEngine.player()
        if (player == null) {
            // Nothing to serve without the engine's player.
            stopSelf()
            return
        }
        val provider = DefaultMediaNotificationProvider.Builder(this)
            .setChannelId(CHANNEL_ID)
            .setChannelName(R.string.wolf_quran_title)
            .build()
        provider.setSmallIcon(R.drawable.wolf_quran_notification)
        setMediaNotificationProvider(provider)
        // SINGLE_TOP reuses an existing MainActivity on top instead of stacking a new one; the
        // intent must be immutable on recent Android versions.
        val presentation = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // addSession registers the session with the service so its notification and controllers
        // are managed here.
        session = MediaSession.Builder(this, player)
            .setId(SESSION_ID)
            .setSessionActivity(presentation)
            .build()
            .also(::addSession)
    }

    /**
     * Every controller gets the one session; null before creation succeeds or after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Stays alive only while something is still playing.
        val player = session?.player
        // Paused, empty or finished playback all count as not playing.
        if (player == null || !player.playWhenReady ||
            player.mediaItemCount == 0 || player.playbackState == Player.STATE_ENDED
        ) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Released before super.onDestroy so the player is detached from the session while the
        // service is still alive.
        session?.release()
        session = null
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL_ID = "wolf_quran_playback"
        const val SESSION_ID = "wolf_quran"
    }
}
