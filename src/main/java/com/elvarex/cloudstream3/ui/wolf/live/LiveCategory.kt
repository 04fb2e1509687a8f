/*
 * Holds the fixed set of live-TV categories and turns raw source tags into them. Each tag is
 * lowercased with the root locale and looked up in a private table that folds many tags into one
 * category. Matches are deduplicated, with OTHER as the fallback when none match, while of() finds
 * a category by its stored key instead.
 */
package com.elvarex.cloudstream3.ui.wolf.live

import com.elvarex.cloudstream3.R
import java.util.Locale

/**
 * تصنيفات المحتوى الحيّ (قنوات التلفاز المباشر).
 * لكل تصنيف مفتاح نصّي ونصّ عرض من الموارد.
 */
enum class LiveCategory(val key: String, val label: Int) {
    GENERAL("general", R.string.wolf_live_general),
    SPORTS("sports", R.string.wolf_live_sports),
    NEWS("news", R.string.wolf_live_news),
    KIDS("kids", R.string.wolf_live_kids),
    ENTERTAINMENT("entertainment", R.string.wolf_live_entertainment),
    /**
     * No source tag maps here, so fromSource never returns ISLAMIC.
     */
    ISLAMIC("islamic", R.string.wolf_live_islamic),
    DOCUMENTARY("documentary", R.string.wolf_live_documentary),
    MUSIC("music", R.string.wolf_live_music),
    LIFESTYLE("lifestyle", R.string.wolf_live_lifestyle),
    EDUCATION("education", R.string.wolf_live_education),
    OTHER("other", R.string.wolf_live_other);

    companion object {
        /** مفتاح تصنيف قديم. */
        const val LEGACY_RELIGIOUS = "religious"

        /** تحويل وسوم تصنيفات المصدر (بأحرف صغيرة) إلى تصنيفاتنا. */
        private val SOURCE = mapOf(
            "general" to GENERAL,
            "sports" to SPORTS,
            "news" to NEWS,
            "business" to NEWS,
            "weather" to NEWS,
            "kids" to KIDS,
            "animation" to KIDS,
            "movies" to ENTERTAINMENT,
            "series" to ENTERTAINMENT,
            "entertainment" to ENTERTAINMENT,
            "comedy" to ENTERTAINMENT,
            "classic" to ENTERTAINMENT,
            "family" to ENTERTAINMENT,
            "documentary" to DOCUMENTARY,
            "science" to DOCUMENTARY,
            "outdoor" to DOCUMENTARY,
            "culture" to DOCUMENTARY,
            "music" to MUSIC,
            "lifestyle" to LIFESTYLE,
            "cooking" to LIFESTYLE,
            "travel" to LIFESTYLE,
            "shop" to LIFESTYLE,
            "auto" to LIFESTYLE,
            "relax" to LIFESTYLE,
            "education" to EDUCATION,
        )

        /**
         * Compares against key, not the enum name, so "SPORTS", null, or LEGACY_RELIGIOUS (no
         * entry has that key) all give null.
         */
        fun of(key: String?) = entries.firstOrNull { it.key == key }

        /** تصنيفات القناة من وسوم المصدر دون تكرار، أو [OTHER] إن لم يُعرف أيّ منها. */
        fun fromSource(ids: List<String>): List<LiveCategory> {
            // Unknown tags are dropped, and distinct keeps first-seen order: ["Movies", "comedy",
            // "news"] becomes [ENTERTAINMENT, NEWS].
            val found = ids.mapNotNull { SOURCE[it.lowercase(Locale.ROOT)] }.distinct()
            // Empty input or only unknown tags gives [OTHER], so the result is never empty.
            return found.ifEmpty { listOf(OTHER) }
        }
    }
}
