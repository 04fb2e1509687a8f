/*
 * Builds the player settings screen as a list of grouped preference descriptors, and keeps a live
 * readout of how much space the app's cache directory uses. getPreferences binds each switch, list
 * and slider to a field of the app settings holder. It also keeps two remembered states: a byte
 * total and a change counter. A LaunchedEffect keyed on the counter runs cacheSizeEffect, which
 * walks the cache directory off the main thread and stores the total. The clear item calls
 * clearPlayerCache, which deletes the directory and bumps the counter, so the effect restarts and
 * measures again.
 */
package com.elvarex.cloudstream3.ui.settings

import android.content.Context
import android.content.SharedPreferences
import android.text.format.Formatter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.integerArrayResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.actions.VideoClickActionHolder
import com.elvarex.cloudstream3.ui.subtitles.ChromecastSubtitlesFragment
import com.elvarex.cloudstream3.ui.subtitles.SubtitlesFragment
import com.elvarex.cloudstream3.utils.Coroutines.ioSafe
import com.elvarex.cloudstream4.compose.EMULATOR
import com.elvarex.cloudstream4.compose.PHONE
import com.elvarex.cloudstream4.compose.TV
import com.elvarex.cloudstream4.compose.isLayout
import com.elvarex.cloudstream4.rememberAppSettings
import com.mihon.presentation.settings.Preference
import com.mihon.presentation.settings.SearchableSettings
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.reflect.jvm.jvmName

/**
 * A stateless singleton. All remembered state lives in the composition that calls getPreferences,
 * so every screen instance keeps its own cache counter and size.
 */
object SettingsPlayerScreen: SearchableSettings {

    /**
     * Marked composable because stringResource reads the current configuration, so the title
     * follows locale changes on recomposition.
     */
    @Composable
    override fun getTitleRes(): String {
        return stringResource(R.string.category_player)
    }

    /**
     * Must be called from inside a composition, because it uses remember and LaunchedEffect. It
     * returns descriptors only; rendering them and writing values back to each bound pref is up to
     * whatever displays the list.
     */
    @Composable
    override fun getPreferences(): List<Preference> {
        // The player fields of this holder are the prefs that the switch, list and slider items
        // below read and write.
        val settings = rememberAppSettings()
        // Read once here so the players map can key its remember on it; the cache directory below
        // reads LocalContext again.
        val context = LocalContext.current
        // Resolved outside remember because remember's calculation lambda is not composable and
        // cannot call stringResource itself.
        val playInApp = stringResource(R.string.player_settings_play_in_app)
        // Keyed on context, so the player list and its labels are rebuilt only when the Context
        // changes, not on every recomposition.
        val players = remember(context) {
            // buildMap keeps insertion order, so the in-app choice is listed first and the
            // external players follow in the order getPlayers returns them.
            buildMap {
                put("", playInApp)
                // Each label falls back in turn: the player's name resolved against the context,
                // then the class's simple name, then the JVM name (simpleName is null for
                // anonymous classes). associate keeps the last player when two share a uniqueId.
                putAll(VideoClickActionHolder.getPlayers().associate { player ->
                    player.uniqueId() to (player.name.asStringNull(context) ?: player::class.simpleName ?: player::class.jvmName)
                })
            }
        }
        // Holds the last measured byte total. It starts at 0, so the clear item shows zero until
        // the first walk of the directory finishes.
        val cacheSizeState = remember { mutableLongStateOf(0L) }
        // A change counter whose value means nothing by itself. Each increment changes the
        // LaunchedEffect key and so starts a new measurement.
        val cache = remember { mutableIntStateOf(0) }
        // Despite its name, this holds the cache directory File itself. Both the measuring effect
        // and the clear action take it.
        val cacheSize = LocalContext.current.cacheDir

        // Recomputes the cache size each time the cache is cleared
        LaunchedEffect(cache.intValue) {
            // If the counter changes while a walk is running, this effect is cancelled and
            // relaunched. withContext then drops the stale result, so an older total cannot
            // overwrite a newer one.
            cacheSizeEffect(cacheSize,cacheSizeState)
        }

        // Groups and items appear in list order. Visibility is decided per layout: preview seekbar
        // and control-name hiding for phone or emulator, the whole Android TV group for TV or
        // emulator. Slider ranges are 5 to 60. Cache summaries put the chosen entry in front of
        // the description through the "%s\n" prefix.
        return persistentListOf(
            Preference.PreferenceGroup(
                title = stringResource(R.string.pref_category_subtitles),
                preferences = persistentListOf(
                    Preference.PreferenceItem.TextPreference(
                        title = stringResource(R.string.player_subtitles_settings),
                        summary = stringResource(R.string.player_subtitles_settings_des),
                        icon = painterResource(R.drawable.subtitles_gear_24px),
                        onClick = {
                            SubtitlesFragment.push(CommonActivity.activity, false)
                        }
                    ),
                    Preference.PreferenceItem.TextPreference(
                        title = stringResource(R.string.chromecast_subtitles_settings),
                        summary = stringResource(R.string.chromecast_subtitles_settings_des),
                        icon = painterResource(R.drawable.cast),
                        onClick = {
                            ChromecastSubtitlesFragment.push(CommonActivity.activity, false)
                        }
                    ),
                )
            ),
            Preference.PreferenceGroup(
                title = stringResource(R.string.pref_category_player_features),
                preferences = persistentListOf(
                    Preference.PreferenceItem.ListPreference(
                        pref = settings.player.defaultPlayer,
                        entries = players,
                        title = stringResource(R.string.player_pref),
                        icon = painterResource(R.drawable.play_arrow_24px),
                    ),
                    Preference.PreferenceItem.TextPreference(
                        title = stringResource(R.string.source_priority),
                        summary = stringResource(R.string.source_priority_help),
                        icon = painterResource(R.drawable.ic_baseline_people_24),
                        onClick = {
                            ioSafe {
                                // Runs inside an ioSafe coroutine started from the click, so the
                                // dialog work does not happen directly in the click handler.
                                showSourcePriorityDialog(CommonActivity.activity)
                            }
                        }
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.pipEnabled,
                        title = stringResource(R.string.picture_in_picture),
                        summary = stringResource(R.string.picture_in_picture_des),
                        icon = painterResource(R.drawable.pip_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.resizeEnabled,
                        title = stringResource(R.string.player_size_settings),
                        summary = stringResource(R.string.player_size_settings_des),
                        icon = painterResource(R.drawable.aspect_ratio_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.speedEnabled,
                        title = stringResource(R.string.eigengraumode_settings),
                        summary = stringResource(R.string.speed_setting_summary),
                        icon = painterResource(R.drawable.ic_baseline_speed_24),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.tiktokEnabled,
                        title = stringResource(R.string.speedup_title),
                        summary = stringResource(R.string.speedup_summary),
                        icon = painterResource(R.drawable.speedup),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.autoPlayEnabled,
                        title = stringResource(R.string.autoplay_next_settings),
                        summary = stringResource(R.string.autoplay_next_settings_des),
                        icon = painterResource(R.drawable.skip_next_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.startPaused,
                        title = stringResource(R.string.start_paused_settings),
                        summary = stringResource(R.string.start_paused_settings_des),
                        icon = painterResource(R.drawable.pause_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.skipOpEnabled,
                        title = stringResource(R.string.video_skip_op),
                        summary = stringResource(R.string.enable_skip_op_from_database_des),
                        icon = painterResource(R.drawable.keyboard_double_arrow_right_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.autoRotateEnabled,
                        title = stringResource(R.string.auto_rotate_video),
                        summary = stringResource(R.string.auto_rotate_video_desc),
                        icon = painterResource(R.drawable.screen_rotation_alt_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.rotateButtonEnabled,
                        title = stringResource(R.string.rotate_video),
                        summary = stringResource(R.string.rotate_video_desc),
                        icon = painterResource(R.drawable.screen_rotation),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.previewBarEnabled,
                        visible = isLayout(PHONE or EMULATOR),
                        title = stringResource(R.string.preview_seekbar),
                        summary = stringResource(R.string.preview_seekbar_desc),
                        icon = painterResource(R.drawable.picture_in_picture_center_24px),
                    ),
                    Preference.PreferenceItem.ListPreference(
                        pref = settings.player.softwareDecoding,
                        title = stringResource(R.string.software_decoding),
                        summary = stringResource(R.string.software_decoding_desc),
                        icon = painterResource(R.drawable.memory_24px),
                        entries = integerArrayResource(R.array.software_decoding_switch_values)
                            .zip(stringArrayResource(R.array.software_decoding_switch)).toMap(),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.extraBrightnessEnabled,
                        title = stringResource(R.string.extra_brightness_settings),
                        summary = stringResource(R.string.extra_brightness_settings_des),
                        icon = painterResource(R.drawable.light_mode_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.episodeSync,
                        title = stringResource(R.string.episode_sync_settings),
                        summary = stringResource(R.string.episode_sync_settings_des),
                        icon = painterResource(R.drawable.autorenew_24px),
                    ),
                )
            ),
            Preference.PreferenceGroup(
                title = stringResource(R.string.pref_category_gestures),
                preferences = persistentListOf(
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.swipeHorizontalEnabled,
                        title = stringResource(R.string.swipe_to_seek_settings),
                        summary = stringResource(R.string.swipe_to_seek_settings_des),
                        icon = painterResource(R.drawable.swipe_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.swipeVerticalEnabled,
                        title = stringResource(R.string.swipe_to_change_settings),
                        summary = stringResource(R.string.swipe_to_change_settings_des),
                        icon = painterResource(R.drawable.swipe_vertical_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.doubleTapToSeekEnabled,
                        title = stringResource(R.string.double_tap_to_seek_settings),
                        summary = stringResource(R.string.double_tap_to_seek_settings_des),
                        icon = painterResource(R.drawable.touch_double_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.doubleTapToPauseEnabled,
                        title = stringResource(R.string.double_tap_to_pause_settings),
                        summary = stringResource(R.string.double_tap_to_pause_settings_des),
                        icon = painterResource(R.drawable.touch_double_24px),
                    ),
                    Preference.PreferenceItem.SliderPreference(
                        pref = settings.player.doubleTapTime,
                        title = stringResource(R.string.double_tap_to_seek_amount_settings),
                        valueRange = 5..60,
                        icon = painterResource(R.drawable.go_forward_30),
                    ),
                ),
            ),
            Preference.PreferenceGroup(
                title = stringResource(R.string.pref_category_android_tv),
                visible = isLayout(TV or EMULATOR),
                preferences = persistentListOf(
                    Preference.PreferenceItem.SliderPreference(
                        pref = settings.player.tvSeekOnTime,
                        title = stringResource(R.string.android_tv_interface_on_seek_settings),
                        summary = stringResource(R.string.android_tv_interface_on_seek_settings_summary),
                        valueRange = 5..60,
                        icon = painterResource(R.drawable.go_forward_30),
                    ),
                    Preference.PreferenceItem.SliderPreference(
                        pref = settings.player.tvSeekOffTime,
                        title = stringResource(R.string.android_tv_interface_off_seek_settings),
                        summary = stringResource(R.string.android_tv_interface_off_seek_settings_summary),
                        valueRange = 5..60,
                        icon = painterResource(R.drawable.go_forward_30),
                    ),
                )
            ),
            Preference.PreferenceGroup(
                title = stringResource(R.string.pref_category_player_layout),
                preferences = persistentListOf(
                    Preference.PreferenceItem.ListPreference(
                        pref = settings.player.limitPlayerTitle,
                        title = stringResource(R.string.limit_title),
                        icon = painterResource(R.drawable.match_word_24px),
                        entries = integerArrayResource(R.array.limit_title_pref_values)
                            .zip(stringArrayResource(R.array.limit_title_pref_names)).toMap(),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.hidePlayerControlNames,
                        visible = isLayout(PHONE or EMULATOR),
                        title = stringResource(R.string.hide_player_control_names),
                        icon = painterResource(R.drawable.visibility_off_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.showName,
                        title = stringResource(R.string.source_name),
                        icon = painterResource(R.drawable.label_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.showMediaInfo,
                        title = stringResource(R.string.video_info),
                        icon = painterResource(R.drawable.movie_info_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.showResolution,
                        title = stringResource(R.string.resolution),
                        icon = painterResource(R.drawable.high_res_24px),
                    ),
                ),
            ),
            Preference.PreferenceGroup(
                title = stringResource(R.string.pref_category_cache),
                preferences = persistentListOf(
                    Preference.PreferenceItem.ListPreference(
                        pref = settings.player.bufferDiskMB,
                        title = stringResource(R.string.video_buffer_disk_settings),
                        summary = "%s\n" + stringResource(R.string.video_disk_description),
                        icon = painterResource(R.drawable.hard_drive_24px),
                        entries = integerArrayResource(R.array.video_buffer_size_values)
                            .zip(stringArrayResource(R.array.video_buffer_size_names)).toMap(),
                    ),
                    Preference.PreferenceItem.ListPreference(
                        pref = settings.player.bufferRamMB,
                        title = stringResource(R.string.video_buffer_size_settings),
                        summary = "%s\n" + stringResource(R.string.video_ram_description),
                        icon = painterResource(R.drawable.memory_alt_24px),
                        entries = integerArrayResource(R.array.video_buffer_size_values)
                            .zip(stringArrayResource(R.array.video_buffer_size_names)).toMap(),
                    ),
                    Preference.PreferenceItem.ListPreference(
                        pref = settings.player.bufferTimeSec,
                        title = stringResource(R.string.video_buffer_length_settings),
                        summary = "%s\n" + stringResource(R.string.video_ram_description),
                        icon = painterResource(R.drawable.history_toggle_off_24px),
                        entries = integerArrayResource(R.array.video_buffer_length_values)
                            .zip(stringArrayResource(R.array.video_buffer_length_names)).toMap(),
                    ),
                    Preference.PreferenceItem.TextPreference(
                        title = stringResource(R.string.video_buffer_clear_settings),
                        summary = Formatter.formatShortFileSize(
                            LocalContext.current,
                            cacheSizeState.longValue
                        ),
                        icon = painterResource(R.drawable.ic_baseline_delete_outline_24),
                        onClick = {
                            ioSafe {
                                // Started in ioSafe so the recursive delete runs off the main
                                // thread. The size shown refreshes only through the counter bump
                                // inside clearPlayerCache.
                                clearPlayerCache(
                                    cacheSize,
                                    cache,
                                )
                            }
                        },
                    ),
                ),
            ),
        )
    }
}

/**
 * The steps run in a fixed order: delete the files, signal a re-measure, then clear the stored
 * preferences. The counter is bumped whether or not the delete fully succeeded.
 */
private fun clearPlayerCache(cacheSize: File, cache: MutableIntState) {
    // This also removes the directory itself, and the Boolean result is ignored. After a partial
    // failure, the next walk measures whatever remains. If the directory is gone, the walk reports
    // a length of 0.
    cacheSize.deleteRecursively()
    // Incrementing the counter is what retriggers LaunchedEffect in getPreferences. Without it,
    // the summary would keep showing the size from before the clear.
    cache.intValue++
    val prefEditor: SharedPreferences.Editor? =
        CommonActivity.activity?.getSharedPreferences(
            "exoplayerCache",
            Context.MODE_PRIVATE
        )?.edit()
    // When there is no current activity, both safe calls short-circuit and the "exoplayerCache"
    // preferences stay as they were. apply writes asynchronously and does not report failures.
    prefEditor?.clear()?.apply()
}

/**
 * Runs on Dispatchers.Default so the file walk does not block the composition's thread. The result
 * is assigned to the state once the walk completes. For example, a.bin at 1,000 bytes plus
 * sub/b.bin at 500 bytes sets the state to 1,500. Formatter then renders that in short units for
 * the clear item's summary.
 */
private suspend fun cacheSizeEffect(cacheSize: File, state: MutableLongState) {
    // walkBottomUp visits every nested file and directory. Directories add 0 and files add their
    // length, so only file contents are counted. sumOf picks its Long overload from the 0L
    // literal, which prevents Int overflow on large caches.
    state.longValue = withContext(Dispatchers.Default) { cacheSize.walkBottomUp().sumOf {
        if (it.isDirectory) 0L else it.length()
    } }
}
