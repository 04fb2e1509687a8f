package com.elvarex.cloudstream3.contentlayer.catalog

/** World / region facet, matched by keywords. */
enum class CatalogRegion(val key: String, val keywords: List<String>) {
    /**
     * Each [key] also appears as a segment of [CatalogQuery.cacheKey]. Keywords are written in
     * lowercase.
     */
    ARABIC("arabic", listOf("عربي", "arabic", "خليجي", "مصري", "سوري", "لبناني")),
    TURKISH("turkish", listOf("تركي", "turkish")),
    FOREIGN("foreign", listOf("اجنبي", "foreign", "english", "امريكي", "hollywood", "عالمي")),
    KOREAN("korean", listOf("كوري", "korean", "k drama")),
    ASIAN("asian", listOf("اسيوي", "اسيا", "asian", "ياباني", "japanese", "صيني", "chinese", "تايلندي", "thai")),
    INDIAN("indian", listOf("هندي", "indian", "bollywood"));

    /** Whether the region gets a discovery tile of its own; nothing sets a region apart, so each does. */
    val isTab: Boolean get() = true

    companion object {
        /**
         * Returns null for a null or unrecognised key instead of throwing.
         */
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key }
    }
}
