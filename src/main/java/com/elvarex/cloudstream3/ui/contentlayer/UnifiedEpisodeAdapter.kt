/*
 * Shows unified episodes in a RecyclerView, one row per episode with a title and a summary that
 * splits its providers into those with PLAYBACK capability and catalog-only ones. Rows with no
 * playable provider are dimmed, disabled and ignore taps; otherwise a tap passes the episode to
 * the onPlay callback. Diff lets ListAdapter work out row changes when a new list is submitted.
 */
package com.elvarex.cloudstream3.ui.contentlayer

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.model.UnifiedEpisode
import com.elvarex.cloudstream3.databinding.ItemUnifiedEpisodeBinding

class UnifiedEpisodeAdapter(
    private val onPlay: (UnifiedEpisode) -> Unit,
) : ListAdapter<UnifiedEpisode, UnifiedEpisodeAdapter.Holder>(Diff) {

    class Holder(val binding: ItemUnifiedEpisodeBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemUnifiedEpisodeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val ep = getItem(position)
        // Falls back from the name to the number, then to a fixed label. A null name with number 5
        // gives "Episode 5"; a null name and a null number give "Episode".
        val title = ep.name ?: ep.number?.let { "Episode $it" } ?: "Episode"
        val playable = ep.providers.filter { it.capabilities.contains(ProviderCapability.PLAYBACK) }
        val catalogOnly = ep.providers.filterNot { it.capabilities.contains(ProviderCapability.PLAYBACK) }

        // Example: playable providers A and B plus catalog provider C give "Play via: A, B ·
        // Catalog: C".
        val providerSummary = buildString {
            if (playable.isNotEmpty()) {
                append("Play via: ")
                append(playable.joinToString { it.providerName })
            } else {
                append("No PLAYBACK provider")
            }
            if (catalogOnly.isNotEmpty()) {
                // The first branch always appends text, so the separator always comes before the
                // catalog part.
                if (isNotEmpty()) append(" · ")
                append("Catalog: ")
                append(catalogOnly.joinToString { it.providerName })
            }
        }

        holder.binding.apply {
            unifiedEpisodeTitle.text = title
            unifiedEpisodeProviders.text = providerSummary
            // Disabling and fading the row only signal that it cannot play. The listener below
            // still checks playable itself.
            root.isEnabled = playable.isNotEmpty()
            root.alpha = if (playable.isNotEmpty()) 1f else 0.5f
            root.setOnClickListener {
                if (playable.isNotEmpty()) onPlay(ep)
            }
        }
    }

    object Diff : DiffUtil.ItemCallback<UnifiedEpisode>() {
        /**
         * Two episodes with the same number and name, including both null, count as the same row.
         * Duplicates of that pair in one list are therefore indistinguishable to the diff.
         */
        override fun areItemsTheSame(oldItem: UnifiedEpisode, newItem: UnifiedEpisode): Boolean =
            oldItem.number == newItem.number && oldItem.name == newItem.name

        override fun areContentsTheSame(oldItem: UnifiedEpisode, newItem: UnifiedEpisode): Boolean =
            oldItem == newItem
    }
}
