/*
 * Renders one horizontal row of AnimeTvCard items, either as a poster tile or, when a card has a
 * browseQuery, as a "see all" tile. onCreateViewHolder picks the layout by view type, applies RTL
 * handling and sizes the cell with WolfGrid.fitCell. onBindViewHolder fills the views and wires
 * the focus, click and long-press handlers. Each focus gain, click and continue long press first
 * calls rememberTvFocus, which writes this adapter's rowId and the card id into
 * AnimeTvHomeUiPersistence.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.ItemAnimetvPosterBinding
import com.elvarex.cloudstream3.databinding.ItemWolfSeeAllBinding
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.ui.wolf.WolfGrid
import com.elvarex.cloudstream3.utils.ImageLoader.loadImage

/**
 * Horizontal poster row adapter for AnimeTv.
 *
 * TV-friendly focus shows a subtle scale + elevation.
 */
class AnimeTvPosterAdapter(
    val rowId: String,
    private val onOpen: (AnimeTvCard) -> Unit,
    private val onPlay: ((AnimeTvCard) -> Unit)? = null,
    private val onFocused: ((AnimeTvCard) -> Unit)? = null,
    private val trackHomeFocus: Boolean = true,
    private val onLongPress: ((AnimeTvCard) -> Unit)? = null,
    private val onContinueLongPress: ((AnimeTvCard) -> Unit)? = null,
) : ListAdapter<AnimeTvCard, RecyclerView.ViewHolder>(Diff) {

    private companion object {
        const val VIEW_CARD = 0
        const val VIEW_BROWSE = 1
    }

    /**
     * A non-null browseQuery alone decides the tile kind, whatever the card's other fields hold.
     */
    override fun getItemViewType(position: Int): Int =
        if (getItem(position).browseQuery != null) VIEW_BROWSE else VIEW_CARD

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == VIEW_BROWSE) {
            val binding = ItemWolfSeeAllBinding.inflate(inflater, parent, false)
            AnimeTvLanguage.applyRtl(binding.root)
            // The arrow is flipped around the Y axis only when the root ends up right-to-left
            // after applyRtl.
            if (binding.root.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                binding.wolfSeeAllIcon.rotationY = 180f // mirror the forward arrow
            }
            // The as? cast passes null to fitCell when the icon's parent is not a View.
            WolfGrid.fitCell(parent, binding.root, binding.wolfSeeAllIcon.parent as? View)
            return BrowseHolder(binding)
        }
        val binding = ItemAnimetvPosterBinding.inflate(inflater, parent, false)
        AnimeTvLanguage.applyRtl(binding.root)
        WolfGrid.fitCell(parent, binding.root, binding.animetvPoster.parent as? View)
        return Holder(binding)
    }

    /** Shared TV focus treatment: subtle scale + elevation + focus tracking. */
    private fun bindFocus(view: View, card: AnimeTvCard, remember: () -> Unit) {
        // Views are recycled and a view holds a single focus listener, so each bind replaces the
        // listener left by the previous card.
        view.setOnFocusChangeListener { _, hasFocus ->
            view.animate().cancel()
            // Cancelling first keeps rapid focus changes from leaving a tile half-scaled. On gain
            // the tile grows by 6% over 120 ms and is raised to elevation 16, and both values
            // reset on loss.
            view.animate().scaleX(if (hasFocus) 1.06f else 1f).scaleY(if (hasFocus) 1.06f else 1f)
                .setDuration(120).start()
            view.elevation = if (hasFocus) 16f else 0f
            // The focus is remembered and onFocused is invoked only on gain, never on loss.
            if (hasFocus) {
                remember()
                onFocused?.invoke(card)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val card = getItem(position)
        if (holder is BrowseHolder) {
            val root = holder.binding.root
            if (Globals.isLayout(Globals.TV)) root.isFocusableInTouchMode = true
            root.tag = card.id
            root.contentDescription = card.title
            // The count selects the plural form and also fills the format argument, so 1 and 12
            // can read differently.
            holder.binding.wolfSeeAllCount.text = root.resources
                .getQuantityString(R.plurals.wolf_catalog_count, card.browseCount, card.browseCount)
            bindFocus(root, card) { rememberTvFocus(card) }
            root.setOnClickListener { rememberTvFocus(card); onOpen(card) }
            return
        }
        // Any other holder type returns without binding anything.
        val holder = holder as? Holder ?: return
        val binding = holder.binding

        // Live channels carry their real logo — show it fully
        // instead of cropping it like a movie poster.
        val isLive = card.liveChannelId != null
        // The 18dp inset is converted to pixels, so density 2.0 gives 36 px. Non-live cards get 0,
        // which clears padding left on a recycled view.
        val logoPadPx = if (isLive) (18f * binding.root.resources.displayMetrics.density).toInt() else 0
        binding.animetvPoster.scaleType = if (isLive) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        binding.animetvPoster.setPadding(logoPadPx, logoPadPx, logoPadPx, logoPadPx)

        binding.animetvPoster.loadImage(card.posterUrl)
        // The drawable is cleared explicitly, so a recycled view does not keep the previous card's
        // poster when there is no URL.
        if (card.posterUrl == null) binding.animetvPoster.setImageDrawable(null)

        // The "continue" row uses a compact title: one line with a 4dp top gap, instead of two
        // lines with 8dp.
        val compactHome = rowId == "continue"
        val dens = binding.root.resources.displayMetrics.density
        binding.animetvPosterTitle.text = card.title
        // Continue Watching: single-line, no hidden font padding.
        binding.animetvPosterTitle.maxLines = if (compactHome) 1 else 2
        binding.animetvPosterTitle.includeFontPadding = !compactHome
        binding.animetvPosterTitle.setPadding(0, ((if (compactHome) 4 else 8) * dens).toInt(), 0, 0)
        binding.animetvPosterSubtitle.text = card.subtitle.orEmpty()
        // Hide the subtitle when blank.
        binding.animetvPosterSubtitle.visibility =
            if (card.subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
        binding.animetvPosterFav.visibility = if (card.isFavorite) View.VISIBLE else View.GONE

        // The watched badge stays hidden on continue-watching cards even when they are completed.
        binding.animetvPosterWatched.visibility =
            if (card.isCompleted && !card.isContinueWatching) View.VISIBLE else View.GONE
        val progress = card.watchProgress
        // Progress is a fraction. Values up to 0.01 hide the bar, 0.375 shows 37, and values above
        // 1 are clamped to 100.
        if (progress != null && progress > 0.01f) {
            binding.animetvPosterWatchProgress.visibility = View.VISIBLE
            binding.animetvPosterWatchProgress.progress = (progress * 100).toInt().coerceIn(0, 100)
        } else {
            binding.animetvPosterWatchProgress.visibility = View.GONE
        }

        // When showPlay is true, a tap on the card plays instead of opening. The play button is
        // kept out of focus, so D-pad focus stays on the card root.
        val showPlay = card.isContinueWatching && onPlay != null
        binding.animetvPosterPlay.visibility = if (showPlay) View.VISIBLE else View.GONE
        binding.animetvPosterPlay.isFocusable = false
        if (Globals.isLayout(Globals.TV)) binding.root.isFocusableInTouchMode = true
        binding.root.tag = card.id
        bindFocus(binding.root, card) { rememberTvFocus(card) }
        binding.root.setOnClickListener { rememberTvFocus(card); if (showPlay) onPlay?.invoke(card) else onOpen(card) }
        binding.animetvPosterPlay.setOnClickListener { rememberTvFocus(card); onPlay?.invoke(card) }
        // On a card without play, an unset onLongPress returns false: the press is not consumed
        // and no focus is recorded. On continue cards, onOpen stands in when onContinueLongPress
        // is null.
        binding.root.setOnLongClickListener {
            if (!showPlay) {
                val longPress = onLongPress ?: return@setOnLongClickListener false
                longPress(card)
                return@setOnLongClickListener true
            }
            rememberTvFocus(card)
            (onContinueLongPress ?: onOpen)(card)
            true
        }
    }

    /**
     * Remember which card had focus for this row, process-wide, unless
     * tracking is disabled for this adapter or currently paused.
     */
    private fun rememberTvFocus(card: AnimeTvCard) {
        // Both fields are written together, and only when this adapter tracks focus and tracking
        // is not paused.
        if (trackHomeFocus && !AnimeTvHomeUiPersistence.trackingPaused) {
            AnimeTvHomeUiPersistence.focusedRowId = rowId
            AnimeTvHomeUiPersistence.focusedCardId = card.id
        }
    }

    /** Tile that opens the full browse for the row's catalog. */
    class BrowseHolder(val binding: ItemWolfSeeAllBinding) : RecyclerView.ViewHolder(binding.root)

    class Holder(val binding: ItemAnimetvPosterBinding) : RecyclerView.ViewHolder(binding.root)

    object Diff : DiffUtil.ItemCallback<AnimeTvCard>() {
        /**
         * Items are matched by id, and a matched item is rebound when equals reports any
         * difference.
         */
        override fun areItemsTheSame(oldItem: AnimeTvCard, newItem: AnimeTvCard) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: AnimeTvCard, newItem: AnimeTvCard) = oldItem == newItem
    }
}
