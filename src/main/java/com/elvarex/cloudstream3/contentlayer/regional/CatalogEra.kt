package com.elvarex.cloudstream3.contentlayer.regional

/**
 * The classic/modern split: classic is everything released before 2010, modern
 * from 2010 on.
 */
enum class CatalogEra(val key: String) {
    CLASSIC("classic"),
    MODERN("modern"),
    ;

    /**
     * A null key, or one differing in case such as "Classic", gives null.
     */
    companion object {
        /** @return null when the key is not recognised. */
        fun fromKey(key: String?): CatalogEra? = entries.firstOrNull { it.key == key }
    }
}
