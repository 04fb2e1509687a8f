/*
 * Binds each home section to a row with a title and a nested horizontal poster list. When the
 * recycled row already holds a poster adapter for the same row id, only the card list is
 * resubmitted, so the inner scroll position and views survive. Otherwise a fresh layout manager
 * and poster adapter are installed. Only the row with id "continue" receives the play and
 * long-press callbacks. findCardView scrolls the outer list, waits a frame, then scrolls the inner
 * list and waits again, because holders exist only after layout.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.databinding.ItemAnimetvRowBinding

/** One horizontal poster row per home section. */
class AnimeTvRowAdapter(
    private val onOpen: (AnimeTvCard) -> Unit,
    private val onPlay: ((AnimeTvCard) -> Unit)? = null,
    private val onFocused: ((AnimeTvCard) -> Unit)? = null,
    private val onContinueLongPress: ((AnimeTvCard) -> Unit)? = null,
    private val trackHomeFocus: Boolean = true,
) : ListAdapter<AnimeTvRow, AnimeTvRowAdapter.Holder>(Diff) {

    class Holder(val binding: ItemAnimetvRowBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val b = ItemAnimetvRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        AnimeTvLanguage.applyRtl(b.root)
        return Holder(b)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = getItem(position)
        holder.binding.animetvRowTitle.text = row.title
        // findCardView and the children scan look views up by tag, so row and card views carry
        // their ids.
        holder.itemView.tag = row.id

        val isEmpty = row.cards.isEmpty()
        holder.binding.animetvRowEmpty.visibility = View.GONE
        // An empty card list hides the poster strip entirely; the empty-state view is hidden in
        // both cases.
        holder.binding.animetvRowRecycler.visibility = if (isEmpty) View.GONE else View.VISIBLE

        val existing = holder.binding.animetvRowRecycler.adapter as? AnimeTvPosterAdapter
        // Same row id means same callbacks, so diffing into the existing adapter is enough; a
        // different id forces a full rebuild below.
        if (existing != null && existing.rowId == row.id) {
            existing.submitList(row.cards)
            return
        }
        holder.binding.animetvRowRecycler.layoutManager =
            AnimeTvRowLayoutManager(holder.binding.root.context)
        // Null animator stops item changes from animating during rebinds.
        holder.binding.animetvRowRecycler.itemAnimator = null
        // Rows with any other id get null play and long-press handlers.
        val isContinue = row.id == "continue"
        holder.binding.animetvRowRecycler.adapter = AnimeTvPosterAdapter(
            rowId = row.id,
            onOpen = onOpen,
            onPlay = if (isContinue) onPlay else null,
            onFocused = onFocused,
            trackHomeFocus = trackHomeFocus,
            onContinueLongPress = if (isContinue) onContinueLongPress else null,
        ).also { it.submitList(row.cards) }
    }

    /**
     * Rows match by id and count as unchanged only when the whole row, cards included, is equal.
     */
    object Diff : DiffUtil.ItemCallback<AnimeTvRow>() {
        override fun areItemsTheSame(oldItem: AnimeTvRow, newItem: AnimeTvRow): Boolean =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: AnimeTvRow, newItem: AnimeTvRow): Boolean =
            oldItem == newItem
    }

    /** Scroll [rowsRv] to [rowId], then pass the poster card view with [cardId] to [onFound]. */
    fun findCardView(
        rowsRv: RecyclerView,
        rowId: String,
        cardId: String,
        onFound: (View) -> Unit,
    ) {
        // Index into currentList equals the adapter position, since this adapter adds no headers.
        val rowIndex = currentList.indexOfFirst { it.id == rowId }
        if (rowIndex < 0) return
        rowsRv.scrollToPosition(rowIndex)
        // The row holder is only laid out after the scroll, hence the post.
        rowsRv.post {
            val rowHolder =
                rowsRv.findViewHolderForAdapterPosition(rowIndex) as? Holder ?: return@post
            val posterAdapter =
                rowHolder.binding.animetvRowRecycler.adapter as? AnimeTvPosterAdapter
            // If the inner adapter is not a poster adapter, fall back to the cards of the row in
            // currentList.
            val cards = posterAdapter?.currentList ?: currentList.getOrNull(rowIndex)?.cards
                ?: emptyList()
            val cardIndex = cards.indexOfFirst { it.id == cardId }
            if (cardIndex < 0) return@post
            val posterRv = rowHolder.binding.animetvRowRecycler
            posterRv.scrollToPosition(cardIndex)
            posterRv.post {
                // The holder at cardIndex is used only if its tag is cardId; otherwise attached
                // children are scanned for the tag.
                val card = posterRv.findViewHolderForAdapterPosition(cardIndex)?.itemView
                    ?.takeIf { it.tag == cardId }
                    ?: posterRv.children().firstOrNull { it.tag == cardId }
                    ?: return@post
                onFound(card)
            }
        }
    }

    /**
     * Lists only the currently attached children, not every adapter item.
     */
    private fun RecyclerView.children(): List<View> =
        (0 until childCount).map { getChildAt(it) }
}
