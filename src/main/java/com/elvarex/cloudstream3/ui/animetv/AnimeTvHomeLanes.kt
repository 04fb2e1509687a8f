/*
 * Picks a home lane by matching catalog categories, in a per-media-kind preference order, against
 * the given category keys.
 */
package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogCategory

internal object AnimeTvHomeLanes {

    fun pick(world: MediaKind, categoryKeys: List<String>): Int? {
        val ordered = when (world) {
            MediaKind.Anime ->
                listOf(
                    CatalogCategory.RECENTLY_ADDED,
                    CatalogCategory.AIRING,
                    CatalogCategory.NEW_THIS_WEEK,
                )
            else ->
                listOf(
                    CatalogCategory.RECENTLY_ADDED,
                    CatalogCategory.NEW_THIS_WEEK,
                    CatalogCategory.LATEST_EPISODES,
                )
        }
        // Preference order beats list position: if RECENTLY_ADDED's key sits at index 1 and
        // NEW_THIS_WEEK's at 0, this returns 1.
        for (category in ordered) {
            val index = categoryKeys.indexOf(category.key)
            if (index >= 0) return index
        }
        // Null when no preferred key appears, including for an empty list.
        return null
    }
}
