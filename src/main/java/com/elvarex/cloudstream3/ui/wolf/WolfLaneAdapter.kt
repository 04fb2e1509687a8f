package com.elvarex.cloudstream3.ui.wolf

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.ItemWolfCatalogLaneBinding
import com.elvarex.cloudstream3.ui.animetv.AnimeTvCard
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.ui.animetv.AnimeTvRowLayoutManager

class WolfLaneAdapter(
    private val onOpen: (WolfLaneUi, AnimeTvCard) -> Unit,
    private val onSeeAll: (WolfLaneUi) -> Unit,
    private val onTile: (WolfLaneUi, WolfTileUi) -> Unit,
    private val onFocused: (WolfLaneUi, WolfLaneItem) -> Unit,
    private val firstLaneUp: Int = -1,
) : ListAdapter<WolfLaneUi, WolfLaneAdapter.Holder>(Diff) {

    companion object {
        /**
         * Turns off change animations on [list]'s item animator, if it is a
         * [SimpleItemAnimator], so changed items are rebound in place.
         */
        fun rebindInPlace(list: RecyclerView) {
            (list.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        }
    }

    // Shared pool across all lanes' card rows
    private val cardPool = RecyclerView.RecycledViewPool()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemWolfCatalogLaneBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        AnimeTvLanguage.applyRtl(binding.root)
        return Holder(binding).also { holder ->
            binding.wolfLaneRecycler.apply {
                layoutManager = AnimeTvRowLayoutManager(context)
                // Card views can be reused across lanes because every card row uses this one pool.
                setRecycledViewPool(cardPool)
                adapter = holder.cards
                // Same as rebindInPlace: no change animations for the card row
                (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
            }
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val lane = getItem(position)
        // Wipe the row only when the cell now represents a different lane
        if (holder.lane?.key != lane.key) {
            // Clearing first means the new lane's cards are not diffed against the previous lane's
            // cards. Rebinding the same lane keeps the list, so the card row updates in place.
            holder.cards.submitList(null)
        }
        holder.lane = lane
        holder.itemView.tag = lane.key // the lane id
        holder.binding.wolfLaneTitle.text = lane.title
        // The count is shown only for lanes without tiles.
        holder.binding.wolfLaneCount.visibility = if (lane.tiles.isNotEmpty()) View.GONE else View.VISIBLE
        holder.binding.wolfLaneCount.text =
            holder.itemView.resources.getQuantityString(R.plurals.wolf_catalog_count, lane.totalCount, lane.totalCount)
        val items = when {
            lane.tiles.isNotEmpty() -> lane.tiles.map(WolfLaneItem::Tile)
            else -> lane.items.map(WolfLaneItem::Card) +
                listOfNotNull(if (lane.isBrowsable) WolfLaneItem.SeeAll(lane.totalCount) else null)
        }
        holder.cards.submitList(items)
    }

    /** Scrolls to an item and resolves its view once both scrolls have been posted.
     * *lanesRv* is the outer (lanes) recycler. *onFound* is not called if the item's
     * view cannot be found after the scroll. Returns false if the lane or item is unknown. */
    fun findItemView(lanesRv: RecyclerView, laneKey: String, itemId: String, onFound: (View) -> Unit): Boolean {
        val laneIndex = currentList.indexOfFirst { it.key == laneKey }
        if (laneIndex < 0) return false
        val laneUi = currentList[laneIndex]
        val itemIndex = when {
            laneUi.tiles.isNotEmpty() -> laneUi.tiles.indexOfFirst { WolfLaneItem.tileId(it.key) == itemId }
            // The see-all entry is appended after all cards, so its index equals cards.size, and
            // it exists only when the lane is browsable.
            itemId == "wolf:see_all" -> if (laneUi.isBrowsable) laneUi.items.size else -1
            else -> laneUi.items.indexOfFirst { it.id == itemId }
        }
        if (itemIndex < 0) return false
        lanesRv.scrollToPosition(laneIndex)
        // Posting lets the scroll lay out the lane before its holder is looked up. If the holder
        // is still missing, onFound is never called, even though true was already returned.
        lanesRv.post {
            val laneHolder = lanesRv.findViewHolderForAdapterPosition(laneIndex) as? Holder ?: return@post
            val cardsRv = laneHolder.binding.wolfLaneRecycler
            cardsRv.scrollToPosition(itemIndex)
            // The second post waits for the card row's own scroll to lay out the target item.
            cardsRv.post {
                cardsRv.findViewHolderForAdapterPosition(itemIndex)?.itemView?.let { onFound(it) }
            }
        }
        return true
    }

    object Diff : DiffUtil.ItemCallback<WolfLaneUi>() {
        override fun areItemsTheSame(oldItem: WolfLaneUi, newItem: WolfLaneUi) = oldItem.key == newItem.key
        override fun areContentsTheSame(oldItem: WolfLaneUi, newItem: WolfLaneUi) = oldItem == newItem
    }

    inner class Holder(val binding: ItemWolfCatalogLaneBinding) : RecyclerView.ViewHolder(binding.root) {
        var lane: WolfLaneUi? = null
        /**
         * Callbacks read lane when the event fires, so a reused holder reports its current lane.
         * Events before the first bind are dropped.
         */
        val cards = WolfLaneCardAdapter(
            onOpen = { card -> lane?.let { onOpen(it, card) } },
            onSeeAll = { lane?.let(onSeeAll) },
            onTile = { tile -> lane?.let { onTile(it, tile) } },
            onFocused = { item -> lane?.let { onFocused(it, item) } },
            // Up-focus override only for the first lane (position 0)
            upTarget = {
                if (bindingAdapterPosition == 0) firstLaneUp else View.NO_ID
            },
        )
    }
}
