/*
 * Renders the Downloads tab as one RecyclerView list that mixes section titles, series cards, an
 * opened-series header with a delete-all button, and per-episode rows. ListAdapter diffs each
 * submitted list with Diff. getItemViewType maps each row subclass to a holder type,
 * onCreateViewHolder inflates the layout, and onBindViewHolder hands the row to a per-type bind
 * function. The bind functions route clicks to the constructor callbacks and report focus through
 * onFocused. The delete and delete-all buttons pass true to onFocused, while the album card and
 * play area pass false. positionOf and isFocusable let callers find and restore a focused row by
 * key.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.ItemAnimetvDownloadAlbumBinding
import com.elvarex.cloudstream3.databinding.ItemAnimetvDownloadAlbumHeaderBinding
import com.elvarex.cloudstream3.databinding.ItemAnimetvDownloadEpisodeBinding
import com.elvarex.cloudstream3.databinding.ItemAnimetvDownloadSectionBinding
import com.elvarex.cloudstream3.ui.wolf.WolfTouch
import com.elvarex.cloudstream3.utils.ImageLoader
import com.elvarex.cloudstream3.utils.UIHelper

/**
 * Adapter for the Downloads tab. Four row types: a [AnimeTvDownloadRow.Section]
 * header, a series [AnimeTvDownloadRow.Album] card, an
 * [AnimeTvDownloadRow.AlbumHeader] with a delete-all button, and a per-episode
 * [AnimeTvDownloadRow.Episode].
 *
 * Colors used:
 *   accent      = theme colorPrimary, falling back to #4C8DFF
 *   text        = #E8E8EC
 *   muted       = #9AA0A8
 *   green       = #81C784 (completed)
 */
class AnimeTvDownloadsAdapter(
    private val onPlay: (AnimeTvDownloadRow.Episode) -> Unit,
    private val onResume: (AnimeTvDownloadRow.Episode) -> Unit,
    private val onDelete: (AnimeTvDownloadRow.Episode) -> Unit,
    private val onOpenAlbum: (AnimeTvDownloadRow.Album) -> Unit,
    private val onDeleteAll: (AnimeTvDownloadRow.AlbumHeader) -> Unit,
    private val onFocused: (key: String, changesSection: Boolean) -> Unit,
) : ListAdapter<AnimeTvDownloadRow, RecyclerView.ViewHolder>(Diff) {

    /**
     * Onlyine the constants only need to be distinct. onCreateViewHolder treats any value it does
     * not match, including TYPE_EPISODE, as an episode holder.
     */
    companion object {
        private const val TYPE_SECTION = 0
        private const val TYPE_ALBUM = 1
        private const val TYPE_ALBUM_HEADER = 2
        private const val TYPE_EPISODE = 3
    }

    /**
     * A new row subclass needs a branch here and in onCreateViewHolder. Without it, the row would
     * get an EpisodeHolder and the cast in onBindViewHolder would throw.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is AnimeTvDownloadRow.Section -> TYPE_SECTION
        is AnimeTvDownloadRow.Album -> TYPE_ALBUM
        is AnimeTvDownloadRow.AlbumHeader -> TYPE_ALBUM_HEADER
        is AnimeTvDownloadRow.Episode -> TYPE_EPISODE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        // The album, album header and episode layouts pass through AnimeTvLanguage.applyRtl, but
        // section layouts do not.
        val holder: RecyclerView.ViewHolder = when (viewType) {
            TYPE_SECTION -> SectionHolder(
                ItemAnimetvDownloadSectionBinding.inflate(inf, parent, false)
            )
            TYPE_ALBUM -> AlbumHolder(
                ItemAnimetvDownloadAlbumBinding.inflate(inf, parent, false)
                    .also { AnimeTvLanguage.applyRtl(it.root) }
            )
            TYPE_ALBUM_HEADER -> AlbumHeaderHolder(
                ItemAnimetvDownloadAlbumHeaderBinding.inflate(inf, parent, false)
                    .also { AnimeTvLanguage.applyRtl(it.root) }
            )
            else -> EpisodeHolder(
                ItemAnimetvDownloadEpisodeBinding.inflate(inf, parent, false)
                    .also { AnimeTvLanguage.applyRtl(it.root) }
            )
        }
        // Browse-mode touch: free any tap-driven focus.
        WolfTouch.clearTouchFocus(holder.itemView)
        return holder
    }

    /**
     * Each cast holds only while getItemViewType and onCreateViewHolder map the same row class to
     * the same holder class.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is AnimeTvDownloadRow.Section -> (holder as SectionHolder)
                .binding.animetvDlSectionTitle.setText(item.label)
            is AnimeTvDownloadRow.Album -> bindAlbum(holder as AlbumHolder, item)
            is AnimeTvDownloadRow.AlbumHeader -> bindAlbumHeader(holder as AlbumHeaderHolder, item)
            is AnimeTvDownloadRow.Episode -> bindEpisode(holder as EpisodeHolder, item)
        }
    }

    /**
     * This is resolved again on every bind. Any Throwable from the theme lookup falls back to the
     * fixed blue.
     */
    private fun accentOf(view: View): Int = try {
        UIHelper.colorFromAttribute(view.context, R.attr.colorPrimary)
    } catch (e: Throwable) {
        Color.parseColor("#4C8DFF")
    }

    /**
     * Holders are recycled, so the listeners are replaced on every bind. The lambdas capture the
     * current row, so a click reports the row now shown.
     */
    private fun bindAlbum(holder: AlbumHolder, row: AnimeTvDownloadRow.Album) {
        val b = holder.binding
        b.animetvDlAlbumTitle.text = row.title
        b.animetvDlAlbumSummary.text = row.summary
        ImageLoader.loadImage(b.animetvDlAlbumPoster, row.posterUrl)

        // A scaleX of -1 mirrors the chevron in RTL layouts so it points toward the end of the
        // reading direction.
        b.animetvDlAlbumChevron.scaleX =
            if (b.root.layoutDirection == View.LAYOUT_DIRECTION_RTL) -1f else 1f
        b.animetvDlAlbumCard.setOnClickListener { onOpenAlbum(row) }
        // Cancelling the running animation first keeps quick focus changes from stacking. Focus
        // grows the card by 1.5% over 110 ms, and losing focus returns it to 1.
        b.animetvDlAlbumCard.setOnFocusChangeListener { v, hasFocus ->
            v.animate().cancel()
            v.animate()
                .scaleX(if (hasFocus) 1.015f else 1f)
                .scaleY(if (hasFocus) 1.015f else 1f)
                .setDuration(110L)
                .start()
            if (hasFocus) onFocused(row.key, false)
        }
    }

    private fun bindAlbumHeader(
        holder: AlbumHeaderHolder,
        row: AnimeTvDownloadRow.AlbumHeader,
    ) {
        val accent = accentOf(holder.binding.root)
        val textColor = Color.parseColor("#E8E8EC")
        val b = holder.binding

        b.animetvDlAlbumHeaderTitle.text = row.title
        b.animetvDlAlbumHeaderSummary.text = row.summary
        ImageLoader.loadImage(b.animetvDlAlbumHeaderPoster, row.posterUrl)

        b.animetvDlDeleteAll.setOnClickListener { onDeleteAll(row) }

        fun applyFocusTint(hasFocus: Boolean) {
            val tint = if (hasFocus) accent else textColor
            b.animetvDlDeleteAllIcon.setColorFilter(tint)
            b.animetvDlDeleteAllText.setTextColor(tint)
        }
        // The tint is applied once here because a recycled view can already hold focus, and the
        // listener only fires when focus changes.
        applyFocusTint(b.animetvDlDeleteAll.hasFocus())
        b.animetvDlDeleteAll.setOnFocusChangeListener { _, hasFocus ->
            applyFocusTint(hasFocus)
            if (hasFocus) onFocused(row.key, true)
        }
    }

    private fun bindEpisode(holder: EpisodeHolder, row: AnimeTvDownloadRow.Episode) {
        val ctx = holder.binding.root.context
        val accent = accentOf(holder.binding.root)
        val textColor = Color.parseColor("#E8E8EC")
        val green = Color.parseColor("#81C784")
        val muted = Color.parseColor("#9AA0A8")

        // Paused and stopped are separate flags from state. In every when below, done is checked
        // first, so a finished row is treated as done whatever those flags hold.
        val done = row.state == AnimeTvDownloadUiState.Done
        val queued = row.state == AnimeTvDownloadUiState.Queued
        val paused = row.paused
        val stopped = row.stopped

        val b = holder.binding

        // Number column: S/E, or just E when there is no season. Hidden without
        // an episode number.
        val numberLabel = row.shownEpisode?.let { ep ->
            row.shownSeason?.let { s ->
                ctx.getString(R.string.animetv_dl_season_episode, s, ep)
            } ?: ctx.getString(R.string.animetv_ep_number, ep)
        }.orEmpty()
        b.animetvDlNumber.text = numberLabel
        b.animetvDlNumber.visibility = if (row.shownEpisode != null) View.VISIBLE else View.GONE

        // The series title is prefixed only when showsTitle is set, the row is not a movie and
        // seriesTitle is not blank. That gives "Series · Episode" and otherwise just the title.
        b.animetvDlTitle.text = if (row.showsTitle && !row.movie && row.seriesTitle.isNotBlank()) {
            "${row.seriesTitle} · ${row.title}"
        } else row.title

        // Status icon: play arrow when done, download icon when paused / stopped,
        // hidden while actively downloading.
        val showIcon = done || paused || stopped
        b.animetvDlIcon.visibility = if (showIcon) View.VISIBLE else View.GONE
        // The icon resource is set even when the icon is hidden, so a later bind only has to
        // toggle visibility.
        b.animetvDlIcon.setImageResource(
            if (done) R.drawable.ic_baseline_play_arrow_24
            else R.drawable.netflix_download
        )

        // Indeterminate spinner for "queued" + determinate ring otherwise.
        // Hidden when done.
        b.animetvDlProgress.visibility = if (done) View.GONE else View.VISIBLE
        // Queued rows show an indeterminate spinner and keep their old progress value. Every other
        // state writes percent to the ring.
        b.animetvDlProgress.isIndeterminate = queued
        if (!queued) b.animetvDlProgress.progress = row.percent
        // The percentage text shows only for an active, unqueued download, though its text is set
        // in every state.
        b.animetvDlPct.visibility =
            if (done || queued || paused || stopped) View.GONE else View.VISIBLE
        b.animetvDlPct.text = "${row.percent}%"

        // The order decides the label, with done winning over queued, then paused, then stopped.
        // Paused, stopped and downloading pass percent into their format strings.
        val statusText = when {
            done -> ctx.getString(R.string.animetv_offline_ready)
            queued -> ctx.getString(R.string.animetv_ep_status_queued)
            paused -> ctx.getString(R.string.animetv_dl_status_paused, row.percent)
            stopped -> ctx.getString(R.string.animetv_dl_status_stopped, row.percent)
            else -> ctx.getString(R.string.animetv_ep_status_downloading, row.percent)
        }
        // A null sizeText is dropped, so only the status appears. Otherwise the two are joined
        // with a spaced middle dot, as in "status  ·  size".
        val statusLabel = listOfNotNull(statusText, row.sizeText).joinToString("  ·  ")
        b.animetvDlStatus.text = statusLabel
        b.animetvDlStatus.setTextColor(
            when {
                done -> green
                paused || stopped -> muted
                else -> accent
            }
        )

        // Dimmed while actively downloading.
        b.animetvDlPlayArea.alpha = if (done) 1f else if (paused || stopped) 1f else 0.85f
        // Tapping a queued or actively downloading row does nothing.
        b.animetvDlPlayArea.setOnClickListener {
            when {
                done -> onPlay(row)
                paused || stopped -> onResume(row)
                else -> Unit
            }
        }
        b.animetvDlPlayArea.setOnFocusChangeListener { v, hasFocus ->
            v.animate().cancel()
            v.animate()
                .scaleX(if (hasFocus) 1.015f else 1f)
                .scaleY(if (hasFocus) 1.015f else 1f)
                .setDuration(110L)
                .start()
            // The episode number brightens while the play area has focus and returns to muted when
            // it loses it.
            b.animetvDlNumber.setTextColor(if (hasFocus) Color.parseColor("#F5F5F7") else muted)
            if (hasFocus) onFocused(row.key, false)
        }
        // This sets the initial number color for a recycled view that already has focus, because
        // the listener above only fires on change.
        b.animetvDlNumber.setTextColor(
            if (b.animetvDlPlayArea.hasFocus()) Color.parseColor("#F5F5F7") else muted
        )

        // Accessibility text reads as delete for finished episodes and as cancel for all others.
        b.animetvDlDelete.contentDescription = ctx.getString(
            if (done) R.string.animetv_delete_download else R.string.animetv_cancel_download
        )
        b.animetvDlDelete.setOnClickListener { onDelete(row) }
        // mutate gives this row's drawable its own state, so the tint does not spread to other
        // views that share it. A missing drawable is skipped.
        b.animetvDlDelete.drawable?.mutate()?.setTint(
            if (b.animetvDlDelete.hasFocus()) accent else textColor
        )
        b.animetvDlDelete.setOnFocusChangeListener { _, hasFocus ->
            b.animetvDlDelete.drawable?.mutate()?.setTint(if (hasFocus) accent else textColor)
            // Unlike the play area, the delete button scales by 10% at once, without animating.
            b.animetvDlDelete.scaleX = if (hasFocus) 1.1f else 1f
            b.animetvDlDelete.scaleY = if (hasFocus) 1.1f else 1f
            if (hasFocus) onFocused(row.key, true)
        }

        // D-pad up/down on the delete button: hand focus to the delete button of
        // the nearest Episode row, skipping other row types.
        b.animetvDlDelete.setOnKeyListener { _, keyCode, event ->
            if (event.action != android.view.KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Only key-down D-pad up and down are handled. Returning false for other keys and for
            // key-up leaves them to default focus handling.
            val delta = when (keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_UP -> -1
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> 1
                else -> return@setOnKeyListener false
            }
            // Returning true consumes the key only when another episode row exists in that
            // direction.
            focusNeighborDelete(holder, delta)
        }
    }

    /**
     * The search steps one row at a time in the given direction and skips non-episode rows. For
     * example, in [Section, Episode, Album, Episode], moving down from 1 skips 2 and lands on 3.
     * Moving up from 1 reaches 0, a Section, then runs out of range and returns false.
     */
    private fun focusNeighborDelete(holder: EpisodeHolder, step: Int): Boolean {
        val rv = holder.itemView.parent as? androidx.recyclerview.widget.RecyclerView
            ?: return false
        var pos = holder.bindingAdapterPosition + step
        while (pos in 0 until itemCount && getItem(pos) !is AnimeTvDownloadRow.Episode) {
            pos += step
        }
        if (pos !in 0 until itemCount) return false
        // Scrolling first makes the target holder exist, and post waits for layout before looking
        // it up. If the holder is still not found, focus stays put but true is still returned.
        rv.scrollToPosition(pos)
        rv.post {
            (rv.findViewHolderForAdapterPosition(pos) as? EpisodeHolder)
                ?.binding?.animetvDlDelete?.requestFocus()
        }
        return true
    }

    /**
     * Returns -1 when no row has this key, and the first match when several do.
     */
    fun positionOf(key: String): Int =
        currentList.indexOfFirst { it.key == key }

    /**
     * Only section titles refuse focus; album, header and episode rows can take it.
     */
    fun isFocusable(position: Int): Boolean =
        getItem(position) !is AnimeTvDownloadRow.Section

    /**
     * Each holder only keeps its generated binding, and the view type decides which one is
     * created.
     */
    class SectionHolder(
        val binding: ItemAnimetvDownloadSectionBinding,
    ) : RecyclerView.ViewHolder(binding.root)

    class AlbumHolder(
        val binding: ItemAnimetvDownloadAlbumBinding,
    ) : RecyclerView.ViewHolder(binding.root)

    class AlbumHeaderHolder(
        val binding: ItemAnimetvDownloadAlbumHeaderBinding,
    ) : RecyclerView.ViewHolder(binding.root)

    class EpisodeHolder(
        val binding: ItemAnimetvDownloadEpisodeBinding,
    ) : RecyclerView.ViewHolder(binding.root)

    /**
     * Identity by key lets DiffUtil match rows across lists and animate their moves. A row is
     * rebound when == finds its old and new versions unequal.
     */
    object Diff : DiffUtil.ItemCallback<AnimeTvDownloadRow>() {
        override fun areItemsTheSame(a: AnimeTvDownloadRow, b: AnimeTvDownloadRow): Boolean =
            a.key == b.key

        override fun areContentsTheSame(a: AnimeTvDownloadRow, b: AnimeTvDownloadRow): Boolean =
            a == b
    }
}
