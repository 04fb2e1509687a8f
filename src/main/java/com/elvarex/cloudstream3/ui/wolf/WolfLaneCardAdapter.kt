/*
 * Shows one horizontal lane of mixed items (poster cards, a single "See all" count card and
 * discovery tiles), using one view holder and layout per item kind. getItemViewType maps each
 * WolfLaneItem subtype to a view type, onCreateViewHolder inflates the matching binding and
 * applies RTL, and onBindViewHolder fills it and sets the focus, up-navigation and click
 * callbacks. Diff matches items by id and compares their contents by equality, so a new list from
 * submitList rebinds only the items that changed.
 */
package com.elvarex.cloudstream3.ui.wolf

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.ItemAnimetvPosterBinding
import com.elvarex.cloudstream3.databinding.ItemWolfDiscoveryTileBinding
import com.elvarex.cloudstream3.databinding.ItemWolfSeeAllBinding
import com.elvarex.cloudstream3.ui.animetv.AnimeTvCard
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.utils.ImageLoader

/**
 * One lane row for the Wolf skin. Heterogeneous [WolfLaneItem]s (posters, the
 * see-all card and the discovery tiles) share the row. Poster cards reuse the
 * Anime TV poster layout; the see-all card uses [ItemWolfSeeAllBinding] and the
 * tiles use [ItemWolfDiscoveryTileBinding].
 */
class WolfLaneCardAdapter(
    private val onOpen: (AnimeTvCard) -> Unit,
    private val onSeeAll: () -> Unit,
    private val onTile: (WolfTileUi) -> Unit,
    private val onFocused: (WolfLaneItem) -> Unit,
    private val upTarget: () -> Int,
) : ListAdapter<WolfLaneItem, RecyclerView.ViewHolder>(Diff) {

    /**
     * The when covers every WolfLaneItem subtype, so adding a subtype makes this fail to compile
     * until it gets a view type.
     */
    override fun getItemViewType(position: Int): Int =
        when (getItem(position)) {
            is WolfLaneItem.Card -> VIEW_CARD
            is WolfLaneItem.SeeAll -> VIEW_SEE_ALL
            is WolfLaneItem.Tile -> VIEW_TILE
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than see-all or tile, including VIEW_CARD, inflates the poster
        // layout.
        return when (viewType) {
            VIEW_SEE_ALL -> SeeAllHolder(ItemWolfSeeAllBinding.inflate(inflater, parent, false)).also {
                AnimeTvLanguage.applyRtl(it.binding.root)
                // RTL "See all" mirrors its layout; keep the trailing chevron
                // pointing in the reading direction.
                if (it.binding.root.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    // Rotating 180 degrees around the Y axis flips the chevron horizontally; the
                    // rest of the mirroring comes from the layout direction.
                    it.binding.wolfSeeAllIcon.rotationY = 180f
                }
            }
            VIEW_TILE -> TileHolder(ItemWolfDiscoveryTileBinding.inflate(inflater, parent, false)).also {
                AnimeTvLanguage.applyRtl(it.binding.root)
            }
            else -> CardHolder(ItemAnimetvPosterBinding.inflate(inflater, parent, false)).also {
                AnimeTvLanguage.applyRtl(it.binding.root)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        val root = holder.itemView
        // Only the TV layout makes rows focusable in touch mode, so D-pad focus can land on them.
        if (Globals.isLayout(Globals.TV)) root.isFocusableInTouchMode = true
        root.tag = item.id

        // D-pad up moves to the view id supplied by upTarget.
        root.nextFocusUpId = upTarget()
        // The listener is replaced on each bind and captures this bind's item, so a recycled view
        // reports its current item and not an earlier one.
        root.setOnFocusChangeListener { v, hasFocus ->
            v.focusScale(hasFocus)
            if (hasFocus) onFocused(item)
        }

        when {
            holder is TileHolder && item is WolfLaneItem.Tile -> {
                holder.binding.wolfTileLabel.text = item.tile.title
                root.contentDescription = item.tile.title
                root.setOnClickListener { onTile(item.tile) }
            }
            holder is SeeAllHolder && item is WolfLaneItem.SeeAll -> {
                holder.binding.wolfSeeAllCount.text =
                    root.resources.getQuantityString(R.plurals.wolf_catalog_count, item.count, item.count)
                root.setOnClickListener { onSeeAll() }
            }
            holder is CardHolder && item is WolfLaneItem.Card -> {
                val card = item.card
                with(holder.binding) {
                    ImageLoader.loadImage(animetvPoster, card.posterUrl)
                    animetvPosterTitle.text = card.title
                    val sub = card.subtitle
                    // A null subtitle is shown as empty text, and a null or blank one hides the
                    // view.
                    animetvPosterSubtitle.text = sub ?: ""
                    animetvPosterSubtitle.visibility = if (sub.isNullOrBlank()) View.GONE else View.VISIBLE

                    animetvPosterFav.visibility = if (card.isFavorite) View.VISIBLE else View.GONE
                    // A completed show that is still being continued shows its
                    // progress bar instead of the watched badge.
                    animetvPosterWatched.visibility =
                        if (card.isCompleted && !card.isContinueWatching) View.VISIBLE else View.GONE

                    val watch = card.watchProgress
                    animetvPosterWatchProgress.visibility = if (watch != null) View.VISIBLE else View.GONE
                    if (watch != null) {
                        // The progress fraction becomes a percent and is clamped: 0.456 gives 45,
                        // 1.3 gives 130 and then 100, and a negative value gives 0.
                        animetvPosterWatchProgress.progress = (watch * 100).toInt().coerceIn(0, 100)
                    }
                    animetvPosterPlay.visibility = View.GONE
                }
                root.setOnClickListener { onOpen(card) }
            }
        }
    }

    private class CardHolder(val binding: ItemAnimetvPosterBinding) : RecyclerView.ViewHolder(binding.root)
    private class SeeAllHolder(val binding: ItemWolfSeeAllBinding) : RecyclerView.ViewHolder(binding.root)
    private class TileHolder(val binding: ItemWolfDiscoveryTileBinding) : RecyclerView.ViewHolder(binding.root)

    companion object {
        private const val VIEW_CARD = 0
        private const val VIEW_SEE_ALL = 1
        private const val VIEW_TILE = 2
    }

    /**
     * SeeAll always has the same id, so a new count counts as the same item with changed contents
     * and is rebound in place. Contents are compared with data-class equality.
     */
    object Diff : DiffUtil.ItemCallback<WolfLaneItem>() {
        override fun areItemsTheSame(oldItem: WolfLaneItem, newItem: WolfLaneItem): Boolean =
            oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: WolfLaneItem, newItem: WolfLaneItem): Boolean =
            oldItem == newItem
    }
}
