/*
 * Feeds a RecyclerView with QuranRow items, showing headers and entries in separate view holders
 * and passing an entry's clicks, long clicks, Menu key presses and focus gains to the constructor
 * callbacks. Listeners are attached once per row holder in onCreateViewHolder. When an event
 * fires, they look up the entry through the holder's current adapter position, so a recycled
 * holder reports the row it shows now. isFullSpan tells a grid layout which items take the whole
 * width. DiffUtil matches rows by id and class.
 */
package com.elvarex.cloudstream3.ui.wolf.quran

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.databinding.ItemWolfQuranHeaderBinding
import com.elvarex.cloudstream3.databinding.ItemWolfQuranRowBinding

/**
 * Heterogeneous adapter: section headers plus rows that are either compact or full-width.
 *
 * A row's menu opens on long click or on the remote's Menu key, if the entry has one.
 */
class QuranRowAdapter(
        private val onOpen: (QuranRow.Entry) -> Unit,
        private val onMenu: (QuranRow.Entry) -> Unit,
        private val onFocused: (QuranRow.Entry) -> Unit = {},
) : ListAdapter<QuranRow, RecyclerView.ViewHolder>(Diff) {

    companion object {
        const val TYPE_HEADER = 1
        const val TYPE_ROW = 2
    }

    // Linear scan that returns the first index whose id matches. A null id or no match gives
    // NO_POSITION.
    fun positionOf(id: String?): Int {
        if (id == null) return RecyclerView.NO_POSITION
        currentList.forEachIndexed { i, row -> if (row.id == id) return i }
        return RecyclerView.NO_POSITION
    }

    // A header fails the safe cast and gives null, so it is full span. An entry is full span
    // unless compact is true.
    fun isFullSpan(position: Int): Boolean =
            (getItem(position) as? QuranRow.Entry)?.compact != true

    override fun getItemViewType(position: Int): Int =
            when (getItem(position)) {
                is QuranRow.Header -> TYPE_HEADER
                is QuranRow.Entry -> TYPE_ROW
            }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == TYPE_HEADER) {
            val binding = ItemWolfQuranHeaderBinding.inflate(inflater, parent, false)
            return HeaderHolder(binding)
        }
        val binding = ItemWolfQuranRowBinding.inflate(inflater, parent, false)
        val holder = RowHolder(binding)
        // A focused row scales to 103% over 120 ms and returns to 100% when it loses focus.
        // onFocused fires only when focus is gained.
        binding.root.setOnFocusChangeListener { v, hasFocus ->
            val s = if (hasFocus) 1.03f else 1f
            v.animate().scaleX(s).scaleY(s).setDuration(120L).start()
            if (hasFocus) entryOf(holder)?.let(onFocused)
        }
        binding.root.setOnClickListener { entryOf(holder)?.let(onOpen) }
        binding.root.setOnLongClickListener {
            entryOf(holder)?.let { if (it.hasMenu) onMenu(it) }
            // Returning true consumes the long click even when the entry has no menu.
            true
        }
        binding.root.setOnKeyListener { _, keyCode, event ->
            // KEYCODE_MENU arrives as a KeyEvent, not as onLongClick.
            if (keyCode == KeyEvent.KEYCODE_MENU && event.action == KeyEvent.ACTION_UP) {
                entryOf(holder)?.let { if (it.hasMenu) onMenu(it) }
                // Only the Menu key's ACTION_UP is consumed. Its down event and all other keys
                // return false and keep their default handling.
                true
            } else false
        }
        return holder
    }

    // While the holder is unbound or removed, bindingAdapterPosition is NO_POSITION (-1).
    // getOrNull then yields null, and the event is dropped.
    private fun entryOf(holder: RowHolder): QuranRow.Entry? =
            currentList.getOrNull(holder.bindingAdapterPosition) as? QuranRow.Entry

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is QuranRow.Header -> (holder as HeaderHolder).binding.wolfQuranHeaderText.text = row.text
            is QuranRow.Entry -> {
                val b = (holder as RowHolder).binding
                b.root.tag = row.id
                // Rows marked gone are dimmed to 55% opacity but keep their listeners.
                b.root.alpha = if (row.gone) 0.55f else 1f
                b.wolfQuranRowBadge.text = row.badge
                b.wolfQuranRowTitle.text = row.title
                b.wolfQuranRowSubtitle.text = row.subtitle
                // Views are recycled, so each visibility is set on every bind. Otherwise a row
                // would show the previous row's subtitle, meta, star or progress bar.
                b.wolfQuranRowSubtitle.isVisible = row.subtitle.isNotEmpty()
                b.wolfQuranRowTrailing.text = row.meta ?: ""
                b.wolfQuranRowTrailing.isVisible = !row.meta.isNullOrEmpty()
                b.wolfQuranRowStar.isVisible = row.favorite
                b.wolfQuranRowProgress.isVisible = row.progress != null
                // Progress is assigned only when non-null. A hidden bar keeps whatever value it
                // last had.
                row.progress?.let { b.wolfQuranRowProgress.progress = it }
            }
        }
    }

    class HeaderHolder(val binding: ItemWolfQuranHeaderBinding) :
            RecyclerView.ViewHolder(binding.root)

    class RowHolder(val binding: ItemWolfQuranRowBinding) :
            RecyclerView.ViewHolder(binding.root)

    private object Diff : DiffUtil.ItemCallback<QuranRow>() {
        /**
         * Comparing the class too means a Header and an Entry with the same id count as different
         * items.
         */
        override fun areItemsTheSame(a: QuranRow, b: QuranRow) = a.id == b.id && a.javaClass == b.javaClass
        /**
         * Content equality uses QuranRow's equals. A difference in any field it compares rebinds
         * the row.
         */
        override fun areContentsTheSame(a: QuranRow, b: QuranRow) = a == b
    }
}
