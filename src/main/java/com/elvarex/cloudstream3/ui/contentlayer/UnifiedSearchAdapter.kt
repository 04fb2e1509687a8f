/*
 * Shows unified search results as list rows. ListAdapter diffs each submitted list through Diff.
 * onCreateViewHolder inflates one row binding per holder, and onBindViewHolder fills in the
 * poster, title, meta line and provider names, then sends row taps to the onClick callback.
 */
package com.elvarex.cloudstream3.ui.contentlayer

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.databinding.ItemUnifiedSearchResultBinding
import com.elvarex.cloudstream3.utils.ImageLoader

class UnifiedSearchAdapter(
    private val onClick: (UnifiedContent) -> Unit,
) : ListAdapter<UnifiedContent, UnifiedSearchAdapter.Holder>(Diff) {
    class Holder(val binding: ItemUnifiedSearchResultBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemUnifiedSearchResultBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        with(holder.binding) {
            ImageLoader.loadImage(unifiedPoster, item.posterUrl)
            unifiedTitle.text = item.titles.display
            // The year falls back to a dash and the label falls back to mediaKind.name, so year
            // 2020, no label and two providers gives "2020 · <kind name> · 2 providers".
            unifiedMeta.text = "${item.year ?: "—"} · ${item.mediaTypeLabel ?: item.mediaKind.name} · ${item.providers.size} providers"
            unifiedProviders.text = "Available from: ${item.providers.joinToString { it.providerName }}"
            // The listener is set again on every bind, so a recycled row reports the item it now
            // shows.
            root.setOnClickListener {
                onClick(item)
            }
        }
    }

    object Diff : DiffUtil.ItemCallback<UnifiedContent>() {
        /**
         * Identity is the id alone, while the contents check uses equals, so any changed field
         * rebinds the row in place.
         */
        override fun areItemsTheSame(oldItem: UnifiedContent, newItem: UnifiedContent): Boolean = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: UnifiedContent, newItem: UnifiedContent): Boolean = oldItem == newItem
    }
}
