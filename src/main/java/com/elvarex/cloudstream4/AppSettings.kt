/*
 * Exposes the app's preferences as Compose states. PlayerSettings builds one MutableState per key
 * through setting(), AppSettings groups them, and rememberAppSettings keeps one AppSettings per
 * context within a composition. Each state reads its key once, when it is built, and from then on
 * holds the value itself. Setting the value updates the state at once and then queues a write to
 * the same SharedPreferences, so two AppSettings over the same preferences do not see each other's
 * later writes.
 */
package com.elvarex.cloudstream4

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.preference.PreferenceManager

/** The app's settings (default SharedPreferences), each one a state that writes through when set. */
class AppSettings(prefs: SharedPreferences) {
    val player = PlayerSettings(prefs)
}

/**
 * Each setting takes its type from its default: true or false gives a Boolean written with
 * putBoolean, and a whole number gives an Int written with putInt. The empty-string default of
 * player_default gives a String setting.
 */
class PlayerSettings(prefs: SharedPreferences) {
    val defaultPlayer = prefs.setting("player_default", "")
    val pipEnabled = prefs.setting("player_pip", true)
    val resizeEnabled = prefs.setting("player_resize", true)
    val speedEnabled = prefs.setting("player_speed", true)
    val tiktokEnabled = prefs.setting("player_speedup", false)
    val autoPlayEnabled = prefs.setting("player_autoplay_next", true)
    val startPaused = prefs.setting("player_start_paused", false)
    val skipOpEnabled = prefs.setting("player_skip_op", true)
    val autoRotateEnabled = prefs.setting("player_auto_rotate", false)
    val rotateButtonEnabled = prefs.setting("player_rotate_button", false)
    val previewBarEnabled = prefs.setting("player_preview_seekbar", true)
    val softwareDecoding = prefs.setting("player_software_decoding", -1)
    val extraBrightnessEnabled = prefs.setting("player_extra_brightness", false)
    val episodeSync = prefs.setting("player_episode_sync", true)
    val swipeHorizontalEnabled = prefs.setting("player_swipe_seek", true)
    val swipeVerticalEnabled = prefs.setting("player_swipe_change", true)
    val doubleTapToSeekEnabled = prefs.setting("player_double_tap_seek", true)
    val doubleTapToPauseEnabled = prefs.setting("player_double_tap_pause", false)
    val doubleTapTime = prefs.setting("player_double_tap_time", 10)
    val tvSeekOnTime = prefs.setting("player_tv_seek_on", 10)
    val tvSeekOffTime = prefs.setting("player_tv_seek_off", 10)
    val limitPlayerTitle = prefs.setting("player_limit_title", 0)
    val hidePlayerControlNames = prefs.setting("player_hide_control_names", false)
    val showName = prefs.setting("player_show_name", true)
    val showMediaInfo = prefs.setting("player_show_media_info", false)
    val showResolution = prefs.setting("player_show_resolution", true)
    val bufferDiskMB = prefs.setting("player_buffer_disk_mb", 0)
    val bufferRamMB = prefs.setting("player_buffer_ram_mb", 0)
    val bufferTimeSec = prefs.setting("player_buffer_time_sec", 0)
}

/** A setting read from [key] (or [default]) that stores each value it is given. */
fun <T> SharedPreferences.setting(key: String, default: T): MutableState<T> = object : MutableState<T> {
    // The cast is unchecked, so a key already stored under a type other than the default's is not
    // converted here; a mismatch shows up only when the value is used.
    @Suppress("UNCHECKED_CAST")
    private val state = mutableStateOf((all[key] ?: default) as T)

    override var value: T
        get() = state.value
        set(value) {
            // The state changes first, so readers in the composition see the new value before the
            // write, which apply() commits asynchronously.
            state.value = value
            edit().apply {
                // Any type other than Boolean and Int is stored as its toString() text.
                when (value) {
                    is Boolean -> putBoolean(key, value)
                    is Int -> putInt(key, value)
                    else -> putString(key, value.toString())
                }
            }.apply()
        }

    override fun component1(): T = value
    // This setter goes through value, so a value set through destructuring is stored as well.
    override fun component2(): (T) -> Unit = { value = it }
}

@Composable
fun rememberAppSettings(): AppSettings {
    val context = LocalContext.current
    // A new AppSettings, and with it a fresh read of every key, is made only when the context
    // changes.
    return remember(context) { AppSettings(PreferenceManager.getDefaultSharedPreferences(context)) }
}
