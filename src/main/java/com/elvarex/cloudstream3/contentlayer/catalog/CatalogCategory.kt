/*
 * Lists the catalog categories, each tied to a fixed string key, and maps a key back to its
 * category.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

enum class CatalogCategory(val key: String) {
    ALL("all"),
    LATEST_EPISODES("latest_episodes"),
    NEW_THIS_WEEK("new_this_week"),
    AIRING("airing"),
    FEATURED("featured"),
    POPULAR("popular"),
    RECENTLY_ADDED("recently_added"),
    REGION("region"),
    RAMADAN("ramadan"),
    SERIES("series"),
    SHOWS("shows"),
    DUBBED("dubbed"),
    COMPLETED("completed"),
    TOP_RATED("top_rated"),
    MOVIES("movies"),
    GENRE("genre"),
    OTHER("other");

    companion object {
        /**
         * Matching is exact and case-sensitive; a null or unknown key returns null.
         */
        fun fromKey(key: String?): CatalogCategory? = entries.find { it.key == key }
    }
}
