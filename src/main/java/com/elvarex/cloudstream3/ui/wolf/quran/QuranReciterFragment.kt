/*
 * Shows one reciter's recordings in a side rail and a board of every surah for the selected
 * recording, and redraws everything whenever the catalog, the local store or the playback session
 * changes. onBindingCreated reads the arguments, picks a starting recording and wires both
 * adapters. It then starts a collector that calls render on each combined emission. render
 * rebuilds the header, the favorite buttons, the rail and all rows from current state, and on TV
 * layout it moves focus once after the first list commit. The two companion fields keep the
 * remembered surah and the per-reciter recording across fragment instances.
 */
package com.elvarex.cloudstream3.ui.wolf.quran

import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.quran.QURAN_SURAH_COUNT
import com.elvarex.cloudstream3.contentlayer.quran.QuranFavorite
import com.elvarex.cloudstream3.contentlayer.quran.QuranLibrary
import com.elvarex.cloudstream3.contentlayer.quran.QuranLocalState
import com.elvarex.cloudstream3.contentlayer.quran.QuranReciter
import com.elvarex.cloudstream3.contentlayer.quran.QuranRecording
import com.elvarex.cloudstream3.databinding.FragmentWolfQuranReciterBinding
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.ui.settings.SettingsFragment.Companion.setSystemBarsPadding
import com.elvarex.cloudstream3.ui.wolf.live.LiveSideAdapter
import com.elvarex.cloudstream3.ui.wolf.live.LiveSideItem
import com.elvarex.cloudstream3.wolf.quran.QuranCatalogRepo
import com.elvarex.cloudstream3.wolf.quran.QuranEngine
import com.elvarex.cloudstream3.wolf.quran.QuranStore
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * One reciter: their recitations (side rail) and a 114-row surah board for the
 * recording in focus. On TV, focus is placed explicitly after the first render.
 */
class QuranReciterFragment : BaseFragment<FragmentWolfQuranReciterBinding>(
    BaseFragment.BindingCreator.Inflate(FragmentWolfQuranReciterBinding::inflate)
) {
    companion object {
        const val ARG_RECITER = "wolf_quran_reciter"
        const val ARG_RECORDING = "wolf_quran_recording"

        // Focus breadcrumbs: the surah to refocus on re-entry, and the last
        // recording used per reciter.
        private var focusedSurah: String? = null
        /**
         * Maps reciter id to the recording id last focused in the rail. Because it lives in the
         * companion object it outlasts this fragment, and onBindingCreated reads it when no
         * recording argument is given.
         */
        private val chosen = mutableMapOf<Int, Int>()
    }

    override val rebuildOnResize = true
    override fun fixLayout(view: View) = setSystemBarsPadding()

    private var reciterId = 0
    /**
     * 0 means no recording is chosen yet; render then falls back to initialRecording and writes
     * the result back here.
     */
    private var recordingId = 0
    /**
     * Limits the TV focus placement to the first committed list, not every later re-render.
     */
    private var initialFocusDone = false

    private var surahAdapter: QuranRowAdapter? = null
    private var sideAdapter: LiveSideAdapter? = null

    override fun onBindingCreated(binding: FragmentWolfQuranReciterBinding) {
        val ctx = requireContext()
        AnimeTvLanguage.applyRtl(binding.root)
        QuranCatalogRepo.ensure(ctx)

        reciterId = arguments?.getInt(ARG_RECITER) ?: 0
        val requested = arguments?.getInt(ARG_RECORDING) ?: 0
        // An explicit recording argument wins, then the remembered choice for this reciter, then
        // 0. getInt returns 0 for a missing key, so 0 doubles as none.
        recordingId = if (requested != 0) requested else chosen[reciterId] ?: 0

        sideAdapter = LiveSideAdapter(
            onOpen = { },
            onFocused = { item ->
                val id = item.key.toIntOrNull() ?: return@LiveSideAdapter
                if (id != recordingId) {
                    recordingId = id
                    chosen[reciterId] = id
                    // Clearing the remembered surah and scrolling to the top makes the newly
                    // focused recording's board start at surah 1 instead of the previous position.
                    focusedSurah = null
                    binding.wolfQuranSurahs.scrollToPosition(0)
                    render()
                }
            },
        )
        binding.wolfQuranRecordings.setAdapter(sideAdapter)
        binding.wolfQuranRecordings.itemAnimator = null

        surahAdapter = QuranRowAdapter(
            onOpen = { entry ->
                when (val action = entry.action) {
                    is QuranAction.Play -> {
                        // The recording is resolved from the catalog by id at tap time; if the
                        // catalog is not loaded or lacks that id, the tap does nothing.
                        val catalog = QuranCatalogRepo.catalog.value ?: return@QuranRowAdapter
                        val rec = catalog.recording(action.recordingId) ?: return@QuranRowAdapter
                        QuranUi.play(activity, rec, action.surah, action.startMs)
                    }
                    else -> Unit
                }
            },
            onMenu = { entry -> entry.favoriteTarget?.let { QuranUi.toggleFavorite(ctx, it) } },
            onFocused = { entry -> focusedSurah = entry.id },
        )
        binding.wolfQuranSurahs.setAdapter(surahAdapter)
        binding.wolfQuranSurahs.itemAnimator = null

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // combine emits only after each of the three flows has a value, then on any later
                // emission from any of them. The values are discarded because render reads current
                // values itself. repeatOnLifecycle stops collecting below STARTED and restarts on
                // return.
                combine(QuranCatalogRepo.catalog, QuranStore.flow, QuranEngine.session) { _, _, _ ->
                    Unit
                }.collect { render() }
            }
        }
    }

    private fun render() {
        // render can be reached from the rail callback or the collector, so it returns quietly
        // when the binding, context or catalog is absent.
        val binding = this.binding ?: return
        val ctx = context ?: return
        val catalog = QuranCatalogRepo.catalog.value ?: return
        // If the reciter is no longer in the catalog, the user is told and the screen is popped
        // instead of drawn.
        val reciter = catalog.reciter(reciterId) ?: run {
            Toast.makeText(ctx, R.string.wolf_quran_recording_gone, Toast.LENGTH_LONG).show()
            findNavController().popBackStack()
            return
        }
        val state = QuranStore.state(ctx)
        // A recordingId not among this reciter's recordings, including 0, falls back to
        // initialRecording, and the pick is stored so later renders keep it.
        val recording = reciter.recordings.firstOrNull { it.id == recordingId }
            ?: initialRecording(reciter, state).also { recordingId = it.id }

        val progress = QuranLibrary.progressOf(state, recording.id)
        // Saved progress counts only if its surah exists in this recording; otherwise the continue
        // button is hidden and no row shows progress.
        val resume = progress?.takeIf { recording.has(it.surah) }
        val session = QuranEngine.session.value

        binding.wolfQuranReciterName.text = QuranUi.name(ctx, reciter)
        binding.wolfQuranReciterSub.text =
            "${QuranUi.name(ctx, recording)} · ${QuranUi.availability(ctx, recording)}"

        binding.wolfQuranReciterContinue.isVisible = resume != null
        resume?.let { p ->
            val from = if (p.positionMs > 0) " · ${QuranUi.time(p.positionMs)}" else ""
            binding.wolfQuranReciterContinue.text =
                "${getString(R.string.wolf_quran_continue_short)} " +
                    "${QuranUi.surahName(ctx, catalog, p.surah)}$from"
            binding.wolfQuranReciterContinue.setOnClickListener {
                QuranUi.play(activity, recording, p.surah, p.positionMs)
            }
        }
        binding.wolfQuranReciterPlay.setOnClickListener {
            // Starts the recording's first listed surah at position 0; first() throws if surahs is
            // empty.
            QuranUi.play(activity, recording, recording.surahs.first(), 0L)
        }

        favoriteButton(binding.wolfQuranReciterFav, QuranUi.reciterFavorite(reciter),
            R.string.wolf_quran_fav_reciter, state)
        favoriteButton(binding.wolfQuranRecordingFav, QuranUi.recordingFavorite(recording),
            R.string.wolf_quran_fav_recitation, state)

        // Marks the rail item of the recording now shown, matched by the same string key used for
        // each item.
        sideAdapter?.activeKey = recording.id.toString()
        sideAdapter?.submitList(reciter.recordings.map { rec ->
            LiveSideItem(
                key = rec.id.toString(),
                label = QuranUi.name(ctx, rec),
                count = rec.surahs.size,
            )
        })

        binding.wolfQuranReciterListTitle.text =
            "${getString(R.string.wolf_quran_surahs)} · ${QuranUi.availability(ctx, recording)}"

        val rows = buildList {
            // Every surah from 1 to QURAN_SURAH_COUNT gets a row, so positions stay stable across
            // recordings. The ids "s-<number>" are what focusedSurah stores and positionOf looks
            // up.
            for (number in 1..QURAN_SURAH_COUNT) {
                val have = recording.has(number)
                if (!have) {
                    add(
                        QuranRow.Entry(
                            id = "s-$number",
                            badge = number.toString(),
                            title = QuranUi.surahName(ctx, catalog, number),
                            subtitle = getString(R.string.wolf_quran_unavailable),
                            gone = true,
                        )
                    )
                    // Unavailable surahs get a greyed entry with no Play action or favorite target
                    // set here, so onOpen and onMenu do nothing for them.
                    continue
                }
                // The saved progress, only on the surah it belongs to.
                val here = resume?.takeIf { number == it.surah }
                val favorite = QuranUi.surahFavorite(recording, number)
                // Meta prefers the now-playing label over the saved time. Progress is per mille:
                // 30000 ms of 120000 ms gives 30000*1000/120000 = 250, clamped to 0..1000, and a
                // non-positive duration gives no bar. Play resumes from the saved position only on
                // the surah owning it, and from 0 elsewhere.
                add(
                    QuranRow.Entry(
                        id = "s-$number",
                        badge = if (session?.let {
                                it.recordingId == recording.id && it.surah == number
                            } == true) "▶" else number.toString(),
                        title = QuranUi.surahName(ctx, catalog, number),
                        subtitle = catalog.surah(number)?.let {
                            getString(if (it.makki) R.string.wolf_quran_makki else R.string.wolf_quran_madani)
                        } ?: "",
                        meta = when {
                            session?.let { it.recordingId == recording.id && it.surah == number } == true ->
                                getString(R.string.wolf_quran_now_playing)
                            here != null && here.positionMs > 0 -> QuranUi.time(here.positionMs)
                            else -> null
                        },
                        progress = here?.let { p ->
                            p.durationMs.takeIf { it > 0 }?.let { d ->
                                (p.positionMs * 1000 / d).toInt().coerceIn(0, 1000)
                            }
                        },
                        favorite = QuranLibrary.isFavorite(state, favorite.key),
                        action = QuranAction.Play(recording.id, number, here?.positionMs ?: 0L),
                        favoriteTarget = favorite,
                    )
                )
            }
        }
        // The callback runs after the diff is committed, so positionOf sees the rows now shown.
        surahAdapter?.submitList(rows) {
            val b = this.binding ?: return@submitList
            if (!initialFocusDone && Globals.isLayout(Globals.TV)) {
                initialFocusDone = true
                // The value is -1 when no surah was remembered or its id is not in the list.
                val target = surahAdapter?.positionOf(focusedSurah) ?: -1
                if (target >= 0) {
                    b.wolfQuranSurahs.scrollToPosition(target)
                    // Posting defers the lookup until the scroll has laid out the row;
                    // findViewByPosition returns null before that.
                    b.wolfQuranSurahs.post {
                        b.wolfQuranSurahs.layoutManager?.findViewByPosition(target)?.requestFocus()
                    }
                } else {
                    // Without a remembered row, focus goes to the continue button when visible,
                    // else to play.
                    val head = if (b.wolfQuranReciterContinue.isVisible) {
                        b.wolfQuranReciterContinue
                    } else b.wolfQuranReciterPlay
                    head.post { head.requestFocus() }
                }
            }
        }
    }

    /**
     * Shows favorite state as a star glyph plus the activated flag. The click only toggles the
     * store, and the new label appears when the store's flow triggers the next render.
     */
    private fun favoriteButton(view: TextView, target: QuranFavorite, label: Int, state: QuranLocalState) {
        val favorited = QuranLibrary.isFavorite(state, target.key)
        view.isActivated = favorited
        view.text = (if (favorited) "★ " else "☆ ") + getString(label)
        view.setOnClickListener { QuranUi.toggleFavorite(it.context, target) }
    }

    /**
     * Prefers this reciter's recording with the most recently updated active progress: entries on
     * recording 7 at updatedAt 100 and on 9 at 200 pick 9. Without such progress it takes the
     * first complete recording, else the first; first() throws for a reciter with no recordings.
     */
    private fun initialRecording(reciter: QuranReciter, state: QuranLocalState): QuranRecording {
        val ids = reciter.recordings.map { it.id }.toSet()
        QuranLibrary.activeProgress(state)
            .filter { it.recordingId in ids }
            .maxByOrNull { it.updatedAt }
            ?.let { p -> reciter.recordings.firstOrNull { it.id == p.recordingId }?.let { return it } }
        return reciter.recordings.firstOrNull { it.isComplete } ?: reciter.recordings.first()
    }
}
