/*
 * Lists the catalog sort orders, each with the string key used to look it up.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

enum class CatalogSort(val key: String) {
    DEFAULT("default"),
    TITLE("title"),
    YEAR_DESC("year_desc");

    companion object {
        /**
         * An unknown or null key falls back to DEFAULT instead of failing.
         */
        fun fromKey(key: String?): CatalogSort =
            entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}
