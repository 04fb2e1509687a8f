/*
 * Renders a diffed list of channel and group tiles, choosing the layout by item subtype and
 * tagging each tile's root view with the item id. Focus, click, long-press and MENU-key listeners
 * are attached once, when a holder is created. Each listener looks up the holder's current item
 * when the event fires, so a recycled view reports the tile it now shows. Channel tiles keep text
 * initials beneath a logo loaded with Coil, and show them when there is no logo or the load fails.
 * positionOf and findView map an id back to an adapter position or to an on-screen view.
 */
package com.elvarex.cloudstream3.ui.wolf.live

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import com.elvarex.cloudstream3.databinding.ItemWolfLiveChannelBinding
import com.elvarex.cloudstream3.databinding.ItemWolfLiveGroupBinding
import com.elvarex.cloudstream3.utils.ImageLoader.loadImage

/**
 * Flat keyed adapter rendering a mixed list of group tiles and channel tiles.
 *
 * Each view's [View.setTag] is set to [LiveGridItem.id] so [findView] can locate a specific tile.
 */
class LiveGridAdapter(
    private val onFocused: (LiveGridItem) -> Unit,
    private val onOpen: (LiveGridItem) -> Unit,
    private val onActions: (LiveGridItem) -> Unit,
) : ListAdapter<LiveGridItem, RecyclerView.ViewHolder>(Diff) {

    /** Adapter position for [id], or -1 if not in the list. */
    fun positionOf(id: String?): Int {
        if (id == null) return -1
        // Linear scan of currentList; if ids repeat, the first match wins.
        currentList.forEachIndexed { i, item -> if (item.id == id) return i }
        return -1
    }

    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is LiveGridItem.Channel -> TYPE_CHANNEL
        is LiveGridItem.Group -> TYPE_GROUP
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than TYPE_CHANNEL inflates a group tile.
        val holder = if (viewType == TYPE_CHANNEL) {
            ChannelHolder(ItemWolfLiveChannelBinding.inflate(inflater, parent, false))
        } else {
            GroupHolder(ItemWolfLiveGroupBinding.inflate(inflater, parent, false))
        }
        holder.itemView.apply {
            // A focused tile scales up 5% over 120 ms and scales back when it loses focus;
            // onFocused fires only on gaining focus.
            onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                v.animate()
                    .scaleX(if (hasFocus) 1.05f else 1f)
                    .scaleY(if (hasFocus) 1.05f else 1f)
                    .setDuration(120).start()
                if (hasFocus) itemFor(holder)?.let(onFocused)
            }
            setOnClickListener { itemFor(holder)?.let(onOpen) }
            // Returning true consumes the long press, so no click follows it.
            setOnLongClickListener { itemFor(holder)?.let(onActions); true }
            // MENU is acted on only at key-up and then consumed; every other key returns false and
            // falls through to default handling.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_MENU && event.action == KeyEvent.ACTION_UP) {
                    itemFor(holder)?.let(onActions); true
                } else false
            }
        }
        return holder
    }

    /**
     * bindingAdapterPosition is -1 while a holder is being removed or is not yet laid out, so
     * getOrNull yields null and the listeners do nothing.
     */
    private fun itemFor(holder: RecyclerView.ViewHolder): LiveGridItem? =
        currentList.getOrNull(holder.bindingAdapterPosition)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is LiveGridItem.Channel -> bindChannel(holder as ChannelHolder, item)
            is LiveGridItem.Group -> bindGroup(holder as GroupHolder, item)
        }
    }

    private fun bindChannel(holder: ChannelHolder, item: LiveGridItem.Channel) {
        val b = holder.binding
        // findView matches on this tag, so it is set on every bind because recycled holders carry
        // the previous item's tag.
        b.root.tag = item.id
        b.wolfLiveCardName.text = item.channel.name
        b.wolfLiveCardMeta.text = item.meta
        b.wolfLiveCardMeta.isVisible = item.meta.isNotEmpty()
        b.wolfLiveCardStar.isVisible = item.favorite
        // Initials sit behind the logo (and are what shows when no logo / it fails).
        b.wolfLiveCardInitials.text = LivePresenter.initials(item.channel.name)
        val logo = item.channel.logo
        if (logo.isNullOrBlank()) {
            // Loading null clears any logo left over from an earlier item bound to this recycled
            // view.
            b.wolfLiveCardLogo.loadImage(null)
            b.wolfLiveCardInitials.isVisible = true
        } else {
            // Hide initials while the logo loads; the listener reveals them again if loading fails.
            b.wolfLiveCardInitials.isVisible = false
            b.wolfLiveCardLogo.loadImage(logo) { fallbackToInitials(this, b) }
        }
    }

    private fun bindGroup(holder: GroupHolder, item: LiveGridItem.Group) {
        val b = holder.binding
        b.root.tag = item.id
        b.wolfLiveGroupBadge.text = item.badge
        // Short emoji badges get a larger text size than plain text badges.
        b.wolfLiveGroupBadge.textSize = if (item.badge.length <= 4 && item.badge.any { it.isSurrogate() }) 26f else 18f
        b.wolfLiveGroupName.text = item.name
        b.wolfLiveGroupCount.text = item.count
    }

    /** Coil listener: on any failure, reveal initials still present behind the logo. */
    private fun fallbackToInitials(builder: ImageRequest.Builder, b: ItemWolfLiveChannelBinding) {
        builder.listener(object : ImageRequest.Listener {
            override fun onStart(request: ImageRequest) {}
            override fun onCancel(request: ImageRequest) {}
            override fun onSuccess(request: ImageRequest, result: SuccessResult) {}
            // Only an error shows the initials; a cancelled load leaves them hidden.
            override fun onError(request: ImageRequest, result: ErrorResult) {
                b.wolfLiveCardInitials.isVisible = true
            }
        })
    }

    companion object {
        const val TYPE_CHANNEL = 1
        const val TYPE_GROUP = 2

        /** Find a tagged tile in the live RecyclerView by item id. */
        fun findView(list: RecyclerView, id: String?): View? {
            if (id == null) return null
            // Only attached children are checked, so a tile scrolled off screen returns null even
            // when positionOf still finds its position.
            for (i in 0 until list.childCount) {
                val c = list.getChildAt(i)
                if (c.tag == id) return c
            }
            return null
        }
    }

    class ChannelHolder(val binding: ItemWolfLiveChannelBinding) : RecyclerView.ViewHolder(binding.root)
    class GroupHolder(val binding: ItemWolfLiveGroupBinding) : RecyclerView.ViewHolder(binding.root)

    private object Diff : DiffUtil.ItemCallback<LiveGridItem>() {
        override fun areItemsTheSame(a: LiveGridItem, b: LiveGridItem) =
            a.id == b.id && a.javaClass == b.javaClass
        /**
         * Data-class equality, so a change in any constructor property of the item causes a
         * rebind.
         */
        override fun areContentsTheSame(a: LiveGridItem, b: LiveGridItem) = a == b
    }
}
