package com.elvarex.cloudstream3.ui.subtitles

import android.app.Activity
import com.elvarex.cloudstream3.R

/** The subtitles' style on a cast device, kept apart from the in-app player's. */
class ChromecastSubtitlesFragment : SubtitlesFragment() {
    override val prefix = "chromecast_subtitles"
    override val title = R.string.chromecast_subtitles_settings

    companion object {
        fun push(activity: Activity?, hide: Boolean) = push(activity, hide, ChromecastSubtitlesFragment())
    }
}
