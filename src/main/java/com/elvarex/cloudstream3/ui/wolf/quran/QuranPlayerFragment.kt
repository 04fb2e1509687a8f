/*
 * Shows full-screen playback of the current QuranEngine session and mirrors its state onto the
 * controls. While the view is started, any change in the session, QuranStore or catalog flows
 * calls render, and the self-reposting ticker calls tick every TICK_MS to refresh position, sleep
 * countdown and status. In the TV layout, poke restarts a countdown that fades the panel through
 * setControlsHidden, and drift moves the ambient line once a minute. onKey is installed as the
 * activity-wide key listener only between onResume and onPause. onStart posts the runnables on the
 * root view and onStop removes them from that same view, then shows the panel again.
 */
package com.elvarex.cloudstream3.ui.wolf.quran

import android.annotation.SuppressLint
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.quran.QuranLibrary
import com.elvarex.cloudstream3.contentlayer.quran.QuranMode
import com.elvarex.cloudstream3.databinding.FragmentWolfQuranPlayerBinding
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.ui.settings.SettingsFragment.Companion.setSystemBarsPadding
import com.elvarex.cloudstream3.wolf.quran.QuranBackgrounds
import com.elvarex.cloudstream3.wolf.quran.QuranCatalogRepo
import com.elvarex.cloudstream3.wolf.quran.QuranEngine
import com.elvarex.cloudstream3.wolf.quran.QuranStore
import com.elvarex.cloudstream3.wolf.quran.QuranSync
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Full-screen player. In layout 2 the controls fade out after a few seconds
 * without input (see [poke]) and an ambient line with the surah and reciter
 * drifts slowly over the background.
 */
class QuranPlayerFragment : BaseFragment<FragmentWolfQuranPlayerBinding>(
    BaseFragment.BindingCreator.Inflate(FragmentWolfQuranPlayerBinding::inflate)
) {
    override val rebuildOnResize = true

    /**
     * Holds the exact lambda given to CommonActivity, so onPause can compare by identity and clear
     * the shared slot only while it still holds this fragment's listener.
     */
    private var keyListener: ((Pair<KeyEvent?, Boolean>) -> Boolean)? = null
    /**
     * Key code whose next ACTION_UP onKey consumes; -1 means none. Only one code is remembered, so
     * a later handled press replaces an earlier one.
     */
    private var swallowKeyUp = -1
    /**
     * True while a finger drags the seek bar. tick then leaves the bar and the position text
     * alone, and the seek waits until the finger lifts.
     */
    var touching = false

    /** Whether the control panel is currently faded out. */
    private var controlsHidden = false

    /** Index into [AMBIENT_OFFSETS], advanced once a minute. */
    private var ambientStep = 0

    /** Background last drawn, so it is only reloaded when it changes. */
    private var shownBackground: String? = null

    /**
     * Posted by poke and checked when it runs, so a problem that appears during the countdown
     * keeps the panel visible.
     */
    private val hideControls = Runnable {
        // Never blank the screen over an error the viewer has to act on.
        if (QuranEngine.session.value?.problem == null) setControlsHidden(true)
    }

    override fun fixLayout(view: View) {
        setSystemBarsPadding()
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    override fun onBindingCreated(binding: FragmentWolfQuranPlayerBinding) {
        // The binding can be created again with fresh views. Clearing shownBackground forces
        // render to draw the background into the new image view.
        shownBackground = null
        controlsHidden = false
        AnimeTvLanguage.applyRtl(binding.root)
        val activity = requireActivity()

        binding.wolfQuranPlayerPlay.setOnClickListener {
            QuranEngine.togglePlay()
            poke()
        }
        binding.wolfQuranPlayerPrevious.setOnClickListener {
            QuranEngine.previous()
            poke()
        }
        binding.wolfQuranPlayerNext.setOnClickListener {
            QuranEngine.next()
            poke()
        }
        binding.wolfQuranPlayerBack.setOnClickListener {
            // tick runs at once so the bar and the position text show the 10 s jump without
            // waiting up to TICK_MS.
            QuranEngine.seekBy(-10_000L)
            tick()
            poke()
        }
        binding.wolfQuranPlayerForward.setOnClickListener {
            QuranEngine.seekBy(10_000L)
            tick()
            poke()
        }
        // Stop does not call poke. If stopping clears the session, render leaves the screen.
        binding.wolfQuranPlayerStop.setOnClickListener { QuranEngine.stop() }
        binding.wolfQuranPlayerMode.setOnClickListener { chooseMode() }
        binding.wolfQuranPlayerSleep.setOnClickListener { chooseSleep() }

        binding.wolfQuranPlayerBackground.setOnClickListener {
            // The callback re-renders, and render reloads the image only when the chosen key
            // differs from shownBackground.
            QuranFragment.chooseBackground(activity) { render() }
        }

        binding.wolfQuranPlayerFavorite.setOnClickListener {
            // The session, the catalog and a matching recording are all required. If any one is
            // missing, the click does nothing.
            val session = QuranEngine.session.value ?: return@setOnClickListener
            val catalog = QuranCatalogRepo.catalog.value ?: return@setOnClickListener
            val recording = catalog.recording(session.recordingId) ?: return@setOnClickListener
            QuranUi.toggleFavorite(activity, QuranUi.surahFavorite(recording, session.surah))
            poke()
        }
        binding.wolfQuranPlayerChoose.setOnClickListener {
            val session = QuranEngine.session.value ?: return@setOnClickListener
            val catalog = QuranCatalogRepo.catalog.value ?: return@setOnClickListener
            QuranUi.pickReciter(activity, catalog, session.surah, session.recordingId)
        }

        // Used only for the focus scaling below; the other buttons do not grow.
        val controls = listOf(
            binding.wolfQuranPlayerPrevious, binding.wolfQuranPlayerBack,
            binding.wolfQuranPlayerPlay, binding.wolfQuranPlayerForward,
            binding.wolfQuranPlayerNext, binding.wolfQuranPlayerStop,
        )

        // The focused transport button grows slightly.
        controls.forEach { button ->
            button.setOnFocusChangeListener { view, hasFocus ->
                val scale = if (hasFocus) 1.12f else 1f
                view.animate().scaleX(scale).scaleY(scale).setDuration(120).start()
            }
        }

        // Progress is in milliseconds, so each D-pad step moves 10 s, the same as the back and
        // forward buttons.
        binding.wolfQuranPlayerSeek.keyProgressIncrement = 10_000
        binding.wolfQuranPlayerSeek.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set by tick arrives with fromUser false and is ignored, so refreshing
                // the bar never triggers a seek.
                if (!fromUser) return
                binding.wolfQuranPlayerPosition.text = QuranUi.time(progress.toLong())
                // Key or accessibility changes seek at once. During a touch drag only the label
                // follows the thumb, and onStopTrackingTouch seeks once on release.
                if (!touching) QuranEngine.seekTo(progress.toLong())
                poke()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                touching = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                touching = false
                QuranEngine.seekTo(seekBar.progress.toLong())
            }
        })

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The combined values are discarded because render reads each flow's current value
                // itself. The combine only signals that something changed. repeatOnLifecycle stops
                // collecting below STARTED and resumes when the view starts again.
                combine(
                    QuranEngine.session, QuranStore.flow, QuranCatalogRepo.catalog,
                ) { _, _, _ -> }.collect { render() }
            }
        }

        // Give the remote a starting point on the play button.
        if (Globals.isLayout(Globals.TV)) {
            // Posted so the focus request runs after the view has been laid out.
            binding.wolfQuranPlayerPlay.post { binding.wolfQuranPlayerPlay.requestFocus() }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the false call in onStop.
        context?.let { QuranSync.sectionShown(it, true) }
        // ticker reposts itself on the root view, which is why onStop must remove it from that
        // same view.
        binding?.root?.post(ticker)
        if (Globals.isLayout(Globals.TV)) {
            // The first shift happens after a full AMBIENT_DRIFT_MS. poke starts the first fade
            // countdown.
            binding?.root?.postDelayed(drift, AMBIENT_DRIFT_MS)
            poke()
        }
    }

    override fun onStop() {
        binding?.root?.let {
            it.removeCallbacks(ticker)
            it.removeCallbacks(hideControls)
            it.removeCallbacks(drift)
        }
        // Runs after hideControls is removed, so no pending hide can fade the panel again. The
        // screen therefore comes back with its controls visible.
        setControlsHidden(false)
        context?.let { QuranSync.sectionShown(it, false) }
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        val listener = { (event, consumed): Pair<KeyEvent?, Boolean> -> onKey(event, consumed) }
        keyListener = listener
        CommonActivity.keyEventListener = listener
    }

    override fun onPause() {
        // Another screen may have installed its own listener since onResume. Clearing
        // unconditionally would remove that listener.
        if (CommonActivity.keyEventListener === keyListener) {
            CommonActivity.keyEventListener = null
        }
        keyListener = null
        super.onPause()
    }

    private fun render() {
        val binding = binding ?: return
        val context = context ?: return
        val session = QuranEngine.session.value
        if (session == null) {
            // No session left: leave the player screen.
            if (isResumed || isVisible) {
                val navController = findNavController()
                if (navController.currentDestination?.id == R.id.navigation_wolf_quran_player) {
                    navController.popBackStack()
                }
            }
            return
        }

        val catalog = QuranCatalogRepo.catalog.value
        val state = QuranStore.state(context)
        val recording = catalog?.recording(session.recordingId)
        val reciter = catalog?.reciter(session.reciterId)

        // When the reciter is unknown, the name is an empty string and the ambient line begins
        // with " · ".
        val reciterName = reciter?.let { QuranUi.name(context, it) }.orEmpty()
        val surahName = QuranUi.surahName(context, catalog, session.surah)

        binding.wolfQuranPlayerReciter.text = reciterName
        binding.wolfQuranPlayerSurah.text = surahName

        // Partial recordings also show the surah's place among the ones they hold.
        binding.wolfQuranPlayerDetail.text = listOfNotNull(
            recording?.let { QuranUi.name(context, it) },
            if (recording?.isComplete == false) {
                // isComplete == false implies recording is non-null. For example, surah 2 in a
                // recording that holds 5 surahs passes 2 and 5. With no recording the detail line
                // is empty.
                getString(R.string.wolf_quran_surah_of, session.surah, recording?.surahs?.size ?: 0)
            } else null,
        ).joinToString(" · ")

        // The backdrop repeats what the panel says, so the two are never at odds.
        binding.wolfQuranPlayerAmbient.text = "$surahName · $reciterName"

        binding.wolfQuranPlayerMode.setText(getString(QuranUi.modeLabel(session.mode)))

        // Favorites are keyed by recording id and surah, so the same surah by another recording is
        // a separate favorite.
        val favorite = recording != null && QuranLibrary.isFavorite(
            state, QuranLibrary.surahKey(recording.id, session.surah)
        )
        binding.wolfQuranPlayerFavorite.text =
            "${if (favorite) "★" else "☆"} ${getString(R.string.wolf_quran_favorite)}"
        binding.wolfQuranPlayerFavorite.isActivated = favorite

        // Choosing another reciter is offered for any problem but an account one.
        binding.wolfQuranPlayerChoose.isVisible =
            session.problem != null && session.problem != QuranEngine.Problem.ACCOUNT

        // An error is never something to hide: it surfaces with the panel.
        if (session.problem != null && controlsHidden) {
            // After the panel is shown, the countdown restarts, but hideControls refuses to hide
            // while the problem remains.
            setControlsHidden(false)
            poke()
        }

        binding.wolfQuranPlayerPlay.setImageResource(
            if (session.playing) R.drawable.wolf_quran_ic_pause else R.drawable.wolf_quran_ic_play
        )

        // A stored key that QuranBackgrounds no longer knows falls back to the first entry of
        // QuranBackgrounds.all.
        val background = state.settings.background.takeIf { QuranBackgrounds.isKnown(it) }
            ?: QuranBackgrounds.all.first().key
        if (background != shownBackground) {
            shownBackground = background
            binding.wolfQuranPlayerBg.setImageDrawable(QuranBackgrounds.drawable(context, background))
        }

        // Ending with tick makes a new session show its position straight away instead of at the
        // next tick.
        tick()
    }

    /** Refreshes position, sleep timer and status; repeated by [ticker] while started. */
    private fun tick() {
        val binding = binding ?: return
        val session = QuranEngine.session.value ?: return
        val player = QuranEngine.player()

        // A missing player or a non-positive duration counts as 0, which disables the bar and
        // shows "--:--". A negative position becomes 0.
        val duration = player?.duration?.takeIf { it > 0 } ?: 0L
        val position = player?.currentPosition?.coerceAtLeast(0) ?: 0L

        // Dragging the bar and the track pulling it back fight otherwise.
        if (!touching) {
            // SeekBar max is an Int, so a duration beyond Int.MAX_VALUE ms is clamped before
            // conversion.
            binding.wolfQuranPlayerSeek.max = duration.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            // Setting max may change the key step, so it is set back to 10 s.
            binding.wolfQuranPlayerSeek.keyProgressIncrement = 10_000
            // Clamped to duration, so with duration 0 the progress is 0.
            binding.wolfQuranPlayerSeek.progress = position.coerceAtMost(duration).toInt()
            binding.wolfQuranPlayerPosition.text = QuranUi.time(position)
        }
        binding.wolfQuranPlayerSeek.isEnabled = duration > 0
        binding.wolfQuranPlayerDuration.text = if (duration > 0) QuranUi.time(duration) else "--:--"

        // Milliseconds left on the elapsedRealtime clock. For example, sleepAt 90_000 ms ahead
        // gives remaining 90_000. A null or past sleepAt gives null, which shows the plain label
        // and leaves the button inactive.
        val remaining = session.sleepAt?.let { it - SystemClock.elapsedRealtime() }?.takeIf { it > 0 }
        binding.wolfQuranPlayerSleep.text =
            remaining?.let { getString(R.string.wolf_quran_sleep_left, QuranUi.time(it)) }
                ?: getString(R.string.wolf_quran_sleep)
        binding.wolfQuranPlayerSleep.isActivated = remaining != null

        // Precedence runs problem, then finished, then buffering while playing, then paused.
        // Otherwise the status is blank.
        binding.wolfQuranPlayerStatus.text = when {
            session.problem != null -> getString(QuranUi.problemText(session.problem))
            session.finished -> getString(
                R.string.wolf_quran_finished,
                QuranUi.surahName(requireContext(), QuranCatalogRepo.catalog.value, session.surah),
            )
            // While paused nothing is loading, whatever the flag says.
            session.buffering && session.playing -> getString(R.string.wolf_quran_buffering)
            !session.playing -> getString(R.string.wolf_quran_paused)
            else -> ""
        }
        binding.wolfQuranPlayerStatus.setTextColor(
            if (session.problem != null) 0xFFE8A07A.toInt() else 0xFF9AA0A8.toInt()
        )
    }

    private val ticker = object : Runnable {
        override fun run() {
            tick()
            // Reposts itself every TICK_MS (500 ms) until onStop removes it.
            binding?.root?.postDelayed(this, TICK_MS)
        }
    }

    // ── controls fade ────────────────────────────────────────────────────────
    //
    // The whole panel fades as a unit and is made invisible once faded.

    /** Shifts the ambient line a little every [AMBIENT_DRIFT_MS]. */
    private val drift = object : Runnable {
        override fun run() {
            val binding = binding ?: return
            // Wraps around the six offsets. The y offset uses the entry two steps ahead, halved
            // and negated. For example, at step 1, x is 18 dp and y is -24/2 = -12 dp, both scaled
            // to pixels by density.
            ambientStep = (ambientStep + 1) % AMBIENT_OFFSETS.size
            val density = resources.displayMetrics.density
            binding.wolfQuranPlayerAmbient.translationX = AMBIENT_OFFSETS[ambientStep] * density
            binding.wolfQuranPlayerAmbient.translationY = -AMBIENT_OFFSETS[(ambientStep + 2) % AMBIENT_OFFSETS.size] * density / 2f
            binding.root.postDelayed(this, AMBIENT_DRIFT_MS)
        }
    }

    /** Restarts the countdown to fading the controls. */
    private fun poke() {
        val binding = binding ?: return
        // Outside the TV layout no countdown is ever scheduled, so the panel never fades there.
        if (!Globals.isLayout(Globals.TV)) return

        // Removing before posting keeps at most one pending hide, and every call restarts the full
        // HIDE_AFTER_MS (8 s).
        binding.root.removeCallbacks(hideControls)
        binding.root.postDelayed(hideControls, HIDE_AFTER_MS)
    }

    private fun setControlsHidden(hidden: Boolean) {
        val binding = binding ?: return
        // Repeated calls with the same state return early, so animations and focus are not
        // disturbed.
        if (controlsHidden == hidden) return
        controlsHidden = hidden

        // The dim overlay darkens only when hiding with QuranStore.tvDim on. The ambient line
        // fades in to AMBIENT_ALPHA as the panel fades out, and the reverse on showing.
        val dim = hidden && QuranStore.tvDim(binding.root.context)
        binding.wolfQuranPlayerDim.animate().alpha(if (dim) DIM_ALPHA else 0f).setDuration(FADE_MS).start()
        binding.wolfQuranPlayerAmbient.animate().alpha(if (hidden) AMBIENT_ALPHA else 0f).setDuration(FADE_MS).start()

        val panel = binding.wolfQuranPlayerPanel
        // Cancels any fade still running before starting the opposite one, so two alpha animations
        // never compete.
        panel.animate().cancel()
        if (hidden) {
            // Focus belongs to nothing rather than a view you cannot see.
            binding.root.requestFocus()
            panel.animate().alpha(0f).setDuration(FADE_MS).withEndAction {
                // Only if the panel was not shown again meanwhile.
                if (controlsHidden) panel.visibility = View.INVISIBLE
            }.start()
        } else {
            // Focus goes where it is about to be used.
            panel.visibility = View.VISIBLE
            panel.animate().alpha(1f).setDuration(FADE_MS).start()
            binding.wolfQuranPlayerPlay.requestFocus()
        }
    }

    /**
     * Handles remote and media keys. The key-up of a press handled here is
     * swallowed as well, through [swallowKeyUp].
     */
    private fun onKey(event: KeyEvent?, consumed: Boolean): Boolean {
        // Null events are passed on unhandled.
        if (event == null) return false

        // Already handled elsewhere: only restart the fade countdown.
        if (consumed) {
            // Any input, even input handled elsewhere, keeps the panel awake.
            poke()
            return false
        }

        // Consumes only the key-up of the code recorded on a handled down, then clears the record.
        if (event.action == KeyEvent.ACTION_UP && event.keyCode == swallowKeyUp) {
            swallowKeyUp = -1
            return true
        }
        if (event.action != KeyEvent.ACTION_DOWN) return false

        return when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_STOP,
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            -> {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                    KeyEvent.KEYCODE_HEADSETHOOK -> QuranEngine.togglePlay()

                    KeyEvent.KEYCODE_MEDIA_PLAY -> QuranEngine.resume()
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> QuranEngine.pause()
                    KeyEvent.KEYCODE_MEDIA_STOP -> QuranEngine.stop()
                    KeyEvent.KEYCODE_MEDIA_NEXT -> QuranEngine.next()
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> QuranEngine.previous()
                    KeyEvent.KEYCODE_MEDIA_REWIND ->
                        QuranEngine.seekBy(-10_000L)
                    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ->
                        QuranEngine.seekBy(10_000L)
                }
                // The matching key-up will be consumed. tick shows the result of a seek or skip at
                // once.
                swallowKeyUp = event.keyCode
                tick()
                true
            }

            else -> {
                // Outside the TV layout, keys other than media keys are left to the normal
                // handling.
                if (!Globals.isLayout(Globals.TV)) return false
                if (controlsHidden) {
                    // The first press wakes the screen rather than acting on it,
                    // and its key-up is swallowed as well.
                    setControlsHidden(false)
                    poke()
                    swallowKeyUp = event.keyCode
                    // Returning true keeps this press from also moving focus or clicking the
                    // freshly shown buttons.
                    true
                } else {
                    poke()
                    false
                }
            }
        }
    }

    private fun chooseMode() {
        val activity = activity ?: return
        // Without a session the default mode is preselected. If current is not among the entries,
        // indexOf gives -1 and no item is checked.
        val current = QuranEngine.session.value?.mode ?: QuranUi.defaultMode(activity)
        val modes = QuranMode.entries
        // Each item shows the mode label with its hint on a second line.
        val labels = modes.map { getString(QuranUi.modeLabel(it)) + "\n" + getString(QuranUi.modeHint(it)) }
        AlertDialog.Builder(activity)
            .setTitle(R.string.wolf_quran_mode)
            .setSingleChoiceItems(labels.toTypedArray(), modes.indexOf(current)) { dialog, which ->
                dialog.dismiss()
                // which is the position in labels, which is built from modes in the same order, so
                // it indexes modes directly.
                QuranEngine.setMode(activity, modes[which])
                poke()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun chooseSleep() {
        val activity = activity ?: return
        val labels = SLEEP_MINUTES.map {
            // The 0 entry is the "off" choice.
            if (it == 0) getString(R.string.wolf_quran_sleep_off)
            else getString(R.string.wolf_quran_sleep_minutes, it)
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.wolf_quran_sleep)
            .setItems(labels.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                // Passes minutes, with 0 as the off choice.
                QuranEngine.setSleepTimer(SLEEP_MINUTES[which])
                poke()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    companion object {
        // Sleep timer choices in minutes; 0 turns the timer off.
        private val SLEEP_MINUTES = listOf(15, 30, 60, 120, 0)

        /**
         * Idle time before the panel fades (8 s), fade length (400 ms), refresh period (500 ms)
         * and ambient shift period (1 min).
         */
        private const val HIDE_AFTER_MS = 8_000L
        private const val FADE_MS = 400L
        private const val TICK_MS = 500L
        private const val AMBIENT_DRIFT_MS = 60_000L
        // Ambient line positions in dp, stepped through once per drift.
        private val AMBIENT_OFFSETS = floatArrayOf(0f, 18f, -12f, 24f, -20f, 8f)
        /**
         * Target alphas for the ambient line and the dim overlay while the controls are hidden.
         */
        private const val AMBIENT_ALPHA = 0.85f
        private const val DIM_ALPHA = 0.55f
    }
}
