/*
 * Lists the airing statuses, each with a string key and the catalog category it maps to.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

enum class CatalogStatus(val key: String, val category: CatalogCategory) {
    AIRING("airing", CatalogCategory.AIRING),
    COMPLETED("completed", CatalogCategory.COMPLETED);

    companion object {
        /**
         * Unlike CatalogSort, an unknown or null key gives null rather than a default.
         */
        fun fromKey(key: String?): CatalogStatus? =
            entries.firstOrNull { it.key == key }
    }
}
