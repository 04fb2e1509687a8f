package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.ui.animetv.AnimeTvCard

/**
 * A single card in a Wolf rail lane: a content poster, a discovery tile or a
 * "See all N" card.
 */
sealed class WolfLaneItem {
    /**
     * Diff matches items by this id, so it must be unique within a lane.
     */
    abstract val id: String

    data class Card(val card: AnimeTvCard) : WolfLaneItem() {
        override val id: String get() = card.id
    }

    /** "See all N" card showing the total count. */
    data class SeeAll(val count: Int) : WolfLaneItem() {
        /**
         * Every SeeAll shares one id, so a new count updates the same item in place.
         */
        override val id: String get() = SEE_ALL_ID
    }

    /** Discovery tile card. */
    data class Tile(val tile: WolfTileUi) : WolfLaneItem() {
        override val id: String get() = tileId(tile.key)
    }

    companion object {
        const val SEE_ALL_ID = "wolf:see_all"
        /**
         * Key "x" gives "wolf:tile:x", which never equals SEE_ALL_ID.
         */
        fun tileId(key: String) = "wolf:tile:$key"
    }
}
