/*
 * Maps sidebar sections to string keys and back. Fixed sections use plain keys, while category,
 * country and network sections prefix their value with "cat:", "country:" or "network:", which
 * parse strips again.
 */
package com.elvarex.cloudstream3.ui.wolf.live

/**
 * A navigable section of the sidebar, identified by a string [key] that [parse] turns back
 * into a section (null for unknown keys).
 */
sealed class LiveSection(val key: String) {
    object Favorites : LiveSection("fav")
    object Recent : LiveSection("recent")
    object All : LiveSection("all")
    object Countries : LiveSection("countries")
    object Networks : LiveSection("networks")
    data class Category(val category: LiveCategory) : LiveSection("cat:" + category.key)
    data class Country(val code: String) : LiveSection("country:" + code)
    data class Network(val id: String) : LiveSection("network:" + id)

    companion object {
        const val UNKNOWN_NETWORK = "_unknown"

        /**
         * Exact keys are checked before prefixes. Any "country:" or "network:" key parses, even
         * with nothing after the prefix, but a "cat:" key gives null when LiveCategory.of returns
         * null for the rest.
         */
        fun parse(key: String): LiveSection? = when {
            key == Favorites.key -> Favorites
            key == Recent.key -> Recent
            key == All.key -> All
            key == Countries.key -> Countries
            key == Networks.key -> Networks
            key.startsWith("country:") -> Country(key.removePrefix("country:"))
            key.startsWith("network:") -> Network(key.removePrefix("network:"))
            key.startsWith("cat:") -> LiveCategory.of(key.removePrefix("cat:"))?.let { Category(it) }
            else -> null
        }
    }
}
