/*
 * Binds one episode row per item in a TV-style list, where each row has a play area, a download
 * button and a delete button. onBindViewHolder works out the watched and resume state through
 * AnimeTvResumeSelector and reads the episode's download state; from these it sets visibility,
 * focusability, tints, the status line and which constructor callback each click calls. D-pad
 * links are set at bind time and set again when focus arrives, because a row moved by a list
 * update is not bound again. focusNeighborDownload moves focus up or down between rows' download
 * and delete buttons by scrolling first and asking for focus in a posted callback.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.ItemAnimetvEpisodeBinding
import com.elvarex.cloudstream3.ui.wolf.WolfTouch
import com.elvarex.cloudstream3.utils.UIHelper

/**
 * Every callback gets the bound episode except onFocused, which gets the row's adapter position
 * when its play area gains focus.
 */
class AnimeTvEpisodeAdapter(
    private val onPlay: (AnimeTvEpisodeUi) -> Unit,
    private val onDownload: (AnimeTvEpisodeUi) -> Unit,
    private val onDownloadLong: (AnimeTvEpisodeUi) -> Unit,
    private val onDelete: (AnimeTvEpisodeUi) -> Unit,
    private val onCancelDownload: (AnimeTvEpisodeUi) -> Unit = {},
    private val onFocused: ((Int) -> Unit)? = null,
    /** Long-press on the episode play area, only used when several sources exist. */
    private val onPlayLong: ((AnimeTvEpisodeUi) -> Unit)? = null,
) : ListAdapter<AnimeTvEpisodeUi, AnimeTvEpisodeAdapter.Holder>(Diff) {

    class Holder(val binding: ItemAnimetvEpisodeBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemAnimetvEpisodeBinding.inflate(inflater, parent, false)
        /**
         * Runs once when the holder is created, not on every rebind of a recycled row.
         */
        AnimeTvLanguage.applyRtl(binding.root)
        return Holder(binding)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val ep = getItem(position)
        val b = holder.binding
        val ctx = b.root.context
        // If the theme attribute lookup throws, a fixed blue is used as the accent for focus and
        // resume states.
        val primary = try {
            UIHelper.colorFromAttribute(ctx, R.attr.colorPrimary)
        } catch (_: Throwable) {
            Color.parseColor("#4C8DFF")
        }
        val neutral = Color.parseColor("#E8E8EC")
        val doneColor = Color.parseColor("#81C784")
        val failedColor = Color.parseColor("#E57373")

        b.animetvEpNumber.text = ep.episodeNumber?.let {
            ctx.getString(R.string.animetv_ep_number, it)
        } ?: ""
        b.animetvEpNumber.isVisible = ep.episodeNumber != null
        b.animetvEpTitle.text = ep.title
        // An episode counts as watched when its flag is set or the selector treats its progress as
        // completed, and a watched episode is never resumable.
        val watched = ep.watched || AnimeTvResumeSelector.isCompleted(ep.progress)
        val resumable = !watched && AnimeTvResumeSelector.isResumable(ep.progress, ep.positionMs)
        // Progress 0.004 gives 0, which is raised to 1 when resumable so the bar and text never
        // read 0%; progress above 1.0 is capped at 100.
        val resumePercent = (ep.progress * 100f).toInt().coerceIn(if (resumable) 1 else 0, 100)

        // Watched badge + resume cue
        b.animetvEpWatched.isVisible = watched
        b.animetvEpPlayIcon.isVisible = !watched
        b.animetvEpProgress.isVisible = resumable
        if (resumable) b.animetvEpProgress.progress = resumePercent
        b.animetvEpTitle.setTextColor(Color.parseColor(if (watched) "#B8BCC4" else "#F0F1F4"))

        val isDone = ep.downloadState == AnimeTvDownloadUiState.Done
        val isFailed = ep.downloadState == AnimeTvDownloadUiState.Failed
        // Holds up to two parts, the watch part and then the download part, joined by a dot
        // separator; when both are null the text is empty and the status view is hidden.
        listOfNotNull(
            when {
                watched -> ctx.getString(R.string.animetv_episode_watched)
                resumable -> ctx.getString(R.string.animetv_ep_status_resume, resumePercent)
                else -> null
            },
            when (ep.downloadState) {
                AnimeTvDownloadUiState.Done -> ctx.getString(R.string.wolf_download_done)
                AnimeTvDownloadUiState.Downloading -> ctx.getString(R.string.animetv_ep_status_downloading, ep.downloadPercent)
                AnimeTvDownloadUiState.Queued -> ctx.getString(R.string.animetv_ep_status_queued)
                AnimeTvDownloadUiState.Failed -> ctx.getString(R.string.wolf_download_failed)
                AnimeTvDownloadUiState.None -> null
            },
        ).joinToString("  ·  ")
            .let { text ->
                b.animetvEpStatus.text = text
                b.animetvEpStatus.isVisible = text.isNotEmpty()
            }
        // Failed outranks watched, then resumable; any other state that is not Done is grey, and
        // Done alone gets the green done color.
        b.animetvEpStatus.setTextColor(
            when {
                isFailed -> failedColor
                watched -> doneColor
                resumable -> primary
                !isDone -> Color.parseColor("#9AA0A8")
                else -> doneColor
            },
        )

        // Up-focus from this row, for the holder's position when focus arrives: a row that a list
        // update moves is not bound again.
        fun upFromRow() = if (holder.bindingAdapterPosition == 0) R.id.animetv_details_episode_order else View.NO_ID

        // Cancelling first stops quick focus changes from stacking scale animations; on gain it
        // refreshes the up target and reports the current position.
        val playAreaFocus = View.OnFocusChangeListener { v, hasFocus ->
            v.animate().cancel()
            v.animate().scaleX(if (hasFocus) 1.015f else 1f)
                .scaleY(if (hasFocus) 1.015f else 1f)
                .setDuration(110).start()
            b.animetvEpNumber.setTextColor(Color.parseColor(if (hasFocus) "#F5F5F7" else "#9AA0A8"))
            if (hasFocus) {
                b.animetvEpPlayArea.nextFocusUpId = upFromRow()
                onFocused?.invoke(holder.bindingAdapterPosition)
            }
        }
        b.animetvEpPlayArea.onFocusChangeListener = playAreaFocus
        // A rebound row may already hold focus, so the number color follows the current focus
        // instead of assuming it is unfocused.
        b.animetvEpNumber.setTextColor(
            Color.parseColor(if (b.animetvEpPlayArea.hasFocus()) "#F5F5F7" else "#9AA0A8"),
        )

        // The play area is usable when the episode can stream or is already downloaded; otherwise
        // it is dimmed and removed from focus.
        b.animetvEpPlayArea.alpha = if (ep.canPlay || isDone) 1f else 0.45f
        b.animetvEpPlayArea.isEnabled = ep.canPlay || isDone
        b.animetvEpPlayArea.isFocusable = ep.canPlay || isDone
        b.animetvEpPlayArea.isFocusableInTouchMode = WolfTouch.focusInTouchMode && (ep.canPlay || isDone)
        // Moving right goes to the download button only when downloading is allowed or the file is
        // Done; NO_ID leaves it to the default focus search.
        b.animetvEpPlayArea.nextFocusRightId =
            if (!ep.canDownload && !isDone) View.NO_ID else b.animetvEpDownload.id
        // The click checks the same condition again before calling onPlay.
        b.animetvEpPlayArea.setOnClickListener {
            if (ep.canPlay || isDone) onPlay(ep)
        }
        // The long press is consumed only when a handler was given and the episode has more than
        // one source; returning false leaves it unhandled.
        b.animetvEpPlayArea.setOnLongClickListener {
            val longPlay = onPlayLong
            if (longPlay != null && ep.sourceCount > 1) {
                longPlay(ep)
                true
            } else {
                false
            }
        }

        // The button stays visible for any active or finished download state, even when
        // canDownload is false, so the user can still cancel or play.
        val showDownload = ep.canDownload || isDone || isFailed ||
            ep.downloadState == AnimeTvDownloadUiState.Downloading ||
            ep.downloadState == AnimeTvDownloadUiState.Queued
        b.animetvEpDownload.isVisible = showDownload
        b.animetvEpDownload.isEnabled = showDownload
        b.animetvEpDownload.isFocusable = showDownload
        b.animetvEpDownload.isFocusableInTouchMode = WolfTouch.focusInTouchMode && showDownload
        b.animetvEpDownload.nextFocusLeftId = b.animetvEpPlayArea.id
        // Delete is reached by moving right only from a Done row, which matches when delete is
        // shown.
        b.animetvEpDownload.nextFocusRightId = if (isDone) b.animetvEpDelete.id else View.NO_ID

        // Resting tint (white-ish); primary only on focus (see onFocusChangeListener below)
        when (ep.downloadState) {
            // Done shows a check in the done color, and a click on it plays the local file.
            AnimeTvDownloadUiState.Done -> {
                b.animetvEpDownloadIcon.isVisible = true
                b.animetvEpDownloadProgress.isVisible = false
                b.animetvEpDownloadPct.isVisible = false
                b.animetvEpDownloadIcon.setImageResource(R.drawable.ic_baseline_check_24)
                b.animetvEpDownloadIcon.setColorFilter(doneColor)
                b.animetvEpDownload.contentDescription = ctx.getString(R.string.animetv_downloaded)
            }
            // Queued shows an indeterminate bar and an ellipsis; Downloading shows the number,
            // e.g. 37 becomes "37%" beside a determinate bar.
            AnimeTvDownloadUiState.Downloading,
            AnimeTvDownloadUiState.Queued,
            -> {
                b.animetvEpDownloadIcon.isVisible = false
                b.animetvEpDownloadProgress.isVisible = true
                b.animetvEpDownloadPct.isVisible = true
                val queued = ep.downloadState == AnimeTvDownloadUiState.Queued
                b.animetvEpDownloadProgress.isIndeterminate = queued
                b.animetvEpDownloadProgress.progress = ep.downloadPercent
                b.animetvEpDownloadPct.text = if (queued) "…" else "${ep.downloadPercent}%"
                b.animetvEpDownload.contentDescription = ctx.getString(R.string.animetv_cancel_download)
            }
            // Failed and None share the download icon and differ only in the red tint and the
            // description.
            AnimeTvDownloadUiState.Failed,
            AnimeTvDownloadUiState.None,
            -> {
                b.animetvEpDownloadIcon.isVisible = true
                b.animetvEpDownloadProgress.isVisible = false
                b.animetvEpDownloadPct.isVisible = false
                b.animetvEpDownloadIcon.setImageResource(R.drawable.netflix_download)
                b.animetvEpDownloadIcon.setColorFilter(
                    if (isFailed) failedColor else neutral,
                )
                b.animetvEpDownload.contentDescription = ctx.getString(
                    if (isFailed) R.string.wolf_download_failed else R.string.animetv_download,
                )
            }
        }
        // Done plays, Downloading or Queued cancels, and Failed or None starts the download again.
        b.animetvEpDownload.setOnClickListener {
            when (ep.downloadState) {
                AnimeTvDownloadUiState.Done -> onPlay(ep)
                AnimeTvDownloadUiState.Downloading,
                AnimeTvDownloadUiState.Queued,
                -> onCancelDownload(ep)
                AnimeTvDownloadUiState.Failed,
                AnimeTvDownloadUiState.None,
                -> onDownload(ep)
            }
        }
        // A long press acts only in None or Failed and only when canDownload is true; for example,
        // Failed with canDownload false returns false.
        b.animetvEpDownload.setOnLongClickListener {
            when {
                ep.downloadState != AnimeTvDownloadUiState.None &&
                    ep.downloadState != AnimeTvDownloadUiState.Failed ->
                    false
                !ep.canDownload -> false
                else -> {
                    onDownloadLong(ep)
                    true
                }
            }
        }

        // Delete appears, takes focus and reacts only for a finished download.
        b.animetvEpDelete.isVisible = isDone
        b.animetvEpDelete.isEnabled = isDone
        b.animetvEpDelete.isFocusable = isDone
        b.animetvEpDelete.isFocusableInTouchMode = WolfTouch.focusInTouchMode && isDone
        b.animetvEpDelete.nextFocusLeftId = b.animetvEpDownload.id
        b.animetvEpDelete.setOnClickListener {
            if (isDone) onDelete(ep)
        }

        // Only the first row points up to the episode-order control; this bind-time value is
        // replaced on focus by upFromRow when the row has moved.
        val firstRow = if (position == 0) R.id.animetv_details_episode_order else View.NO_ID
        b.animetvEpPlayArea.nextFocusUpId = firstRow
        b.animetvEpDownload.nextFocusUpId = firstRow
        b.animetvEpDelete.nextFocusUpId = firstRow

        // The tint order is focus accent, then done green, then failed red, then neutral; a
        // focused button grows to 110%.
        fun applyDownloadFocus(hasFocus: Boolean) {
            val tint = when {
                hasFocus -> primary
                isDone -> doneColor
                isFailed -> failedColor
                else -> neutral
            }
            b.animetvEpDownloadIcon.setColorFilter(tint)
            b.animetvEpDownload.scaleX = if (hasFocus) 1.10f else 1f
            b.animetvEpDownload.scaleY = if (hasFocus) 1.10f else 1f
        }

        fun applyDeleteFocus(hasFocus: Boolean) {
            // mutate() keeps the tint from reaching other views that share the same drawable
            // state.
            b.animetvEpDelete.drawable?.mutate()?.setTint(if (hasFocus) primary else neutral)
            b.animetvEpDelete.scaleX = if (hasFocus) 1.10f else 1f
            b.animetvEpDelete.scaleY = if (hasFocus) 1.10f else 1f
        }

        // A recycled view can be bound while it holds focus, so the current focus state is applied
        // right away.
        applyDownloadFocus(b.animetvEpDownload.hasFocus())
        b.animetvEpDownload.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) b.animetvEpDownload.nextFocusUpId = upFromRow()
            applyDownloadFocus(hasFocus)
        }
        // Initial state only scales the delete button; its tint changes on focus events
        val deleteFocused = b.animetvEpDelete.hasFocus()
        b.animetvEpDelete.scaleX = if (deleteFocused) 1.10f else 1f
        b.animetvEpDelete.scaleY = if (deleteFocused) 1.10f else 1f
        b.animetvEpDelete.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) b.animetvEpDelete.nextFocusUpId = upFromRow()
            applyDeleteFocus(hasFocus)
        }

        // Only key-down events are handled; up and down go to the neighbor-row logic, and other
        // keys fall through.
        b.animetvEpDownload.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) false else focusNeighborDownload(holder, keyCode)
        }
        b.animetvEpDelete.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) false else focusNeighborDownload(holder, keyCode)
        }
    }

    // Returns true when it takes over the key and false to leave default D-pad handling in place.
    // Example: with delete focused in row 3, pressing down focuses row 4's delete if row 4 is
    // Done; otherwise it focuses row 4's download button, unless row 4 has canDownload false and
    // state None.
    private fun focusNeighborDownload(holder: Holder, keyCode: Int): Boolean {
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            return false
        }
        // A holder that is no longer attached to a RecyclerView cannot move focus, so the key is
        // left to default handling.
        val recycler = holder.itemView.parent as? RecyclerView ?: return false
        val targetPos = if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            holder.bindingAdapterPosition - 1
        } else {
            holder.bindingAdapterPosition + 1
        }
        // The first row going up and the last row going down fall back to default handling.
        if (targetPos < 0 || targetPos >= itemCount) return false
        val next = getItem(targetPos)
        val focusDelete = holder.binding.animetvEpDelete.hasFocus() &&
            next.downloadState == AnimeTvDownloadUiState.Done
        if (!focusDelete && !next.canDownload && next.downloadState == AnimeTvDownloadUiState.None) {
            return false
        }
        // Scrolling comes first so the target row can be laid out before the posted lookup; if its
        // holder still isn't found, no focus is requested, yet the key stays consumed.
        recycler.scrollToPosition(targetPos)
        recycler.post {
            val vh = recycler.findViewHolderForAdapterPosition(targetPos) as? Holder
            if (focusDelete) {
                vh?.binding?.animetvEpDelete?.requestFocus()
            } else {
                vh?.binding?.animetvEpDownload?.requestFocus()
            }
        }
        return true
    }

    object Diff : DiffUtil.ItemCallback<AnimeTvEpisodeUi>() {
        /**
         * Identity includes the title, so a changed title is treated as a removed and inserted
         * item rather than an in-place change.
         */
        override fun areItemsTheSame(a: AnimeTvEpisodeUi, b: AnimeTvEpisodeUi) =
            a.resultEpisodeId == b.resultEpisodeId &&
                a.episode.number == b.episode.number &&
                a.title == b.title

        /**
         * Any difference by the episode model's equals triggers a rebind, which refreshes all
         * state and listeners for that row.
         */
        override fun areContentsTheSame(a: AnimeTvEpisodeUi, b: AnimeTvEpisodeUi) = a == b
    }
}
