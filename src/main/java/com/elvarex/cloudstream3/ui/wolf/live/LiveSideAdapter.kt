/*
 * Shows sidebar rows in a RecyclerView list adapter that diffs rows by key and reports focus and
 * clicks through two callbacks. The highlighted row is tracked by activeKey. Changing it notifies
 * only the old and new rows with the ACTIVE payload, whose bind path just toggles isActivated
 * instead of rebinding label and count.
 */
package com.elvarex.cloudstream3.ui.wolf.live

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.databinding.ItemWolfLiveSideBinding

/**
 * Sidebar adapter. [onFocused] fires when a row gains focus, [onOpen] when a row is clicked.
 * Row highlight is a payload-only `activated` toggle so it never re-binds the row.
 */
class LiveSideAdapter(
    private val onFocused: (LiveSideItem) -> Unit,
    private val onOpen: (LiveSideItem) -> Unit,
) : ListAdapter<LiveSideItem, LiveSideAdapter.Holder>(Diff) {

    inner class Holder(val binding: ItemWolfLiveSideBinding) : RecyclerView.ViewHolder(binding.root)

    /** Key of the highlighted row (null = none). */
    var activeKey: String? = null
        set(value) {
            if (field == value) return
            val old = field
            field = value
            // Both rows are notified after field is updated, so each payload bind reads the new
            // key and the old row turns inactive; a key not in the list gives -1 and is skipped.
            currentList.indexOfFirst { it.key == old }.takeIf { it >= 0 }?.let { notifyItemChanged(it, ACTIVE) }
            currentList.indexOfFirst { it.key == value }.takeIf { it >= 0 }?.let { notifyItemChanged(it, ACTIVE) }
        }

    /**
     * Returns -1 when no row has the key, and always -1 for null because row keys are non-null.
     */
    fun positionOf(key: String?): Int = currentList.indexOfFirst { it.key == key }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(ItemWolfLiveSideBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        // Listeners are set once per holder and look up the item at event time from
        // bindingAdapterPosition, so a recycled holder reports its current row; getOrNull skips
        // NO_POSITION (-1).
        holder.binding.root.setOnFocusChangeListener { _, hasFocus ->
            currentList.getOrNull(holder.bindingAdapterPosition)?.let { if (hasFocus) onFocused(it) }
        }
        holder.binding.root.setOnClickListener {
            currentList.getOrNull(holder.bindingAdapterPosition)?.let(onOpen)
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int, payloads: List<Any>) {
        // Only a batch made up entirely of ACTIVE payloads takes the short path; an empty or mixed
        // batch falls through to a full bind.
        if (payloads.isNotEmpty() && payloads.all { it == ACTIVE }) {
            holder.binding.root.isActivated = getItem(position).key == activeKey
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        holder.binding.root.tag = item.key
        holder.binding.wolfLiveSideLabel.text = item.label
        // A count of zero or below shows an empty label.
        holder.binding.wolfLiveSideCount.text = if (item.count > 0) item.count.toString() else ""
        holder.binding.root.isActivated = item.key == activeKey
    }

    private object Diff : DiffUtil.ItemCallback<LiveSideItem>() {
        override fun areItemsTheSame(a: LiveSideItem, b: LiveSideItem) = a.key == b.key
        override fun areContentsTheSame(a: LiveSideItem, b: LiveSideItem) = a == b
    }

    private companion object { const val ACTIVE = "active" }
}
