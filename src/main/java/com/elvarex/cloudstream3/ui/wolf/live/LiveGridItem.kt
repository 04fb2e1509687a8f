package com.elvarex.cloudstream3.ui.wolf.live

/**
 * A tile in the live grid: either a channel or a group tile.
 *
 * @property meta  secondary line under the channel name; hidden when empty.
 */
sealed class LiveGridItem {
    /**
     * This is the diff key and view tag. It is unique within one subclass; channel and group ids
     * may collide.
     */
    abstract val id: String

    data class Channel(
        val channel: LiveChannel,
        val favorite: Boolean,
        val meta: String,
    ) : LiveGridItem() {
        override val id: String get() = channel.id
    }

    /**
     * A group tile. [section] doubles as the tile id; badge, name and count are shown on the tile.
     */
    data class Group(
        val section: String,
        val badge: String,
        val name: String,
        val count: String,
    ) : LiveGridItem() {
        /**
         * Section values must be unique among groups, or diffing and lookup would confuse tiles.
         */
        override val id: String get() = section
    }
}
