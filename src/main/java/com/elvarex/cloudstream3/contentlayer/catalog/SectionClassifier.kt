package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.MediaKind

/**
 * Buckets raw provider section names into canonical [CatalogCategory] shelves.
 *
 *  • every row lands in EXACTLY ONE category, or is flagged as ignored
 *    (personalized lists belong to the provider, not our catalog);
 *  • classification is world-aware (anime vs general worlds), since generic
 *    names like "New Movies" mean different things per world;
 *  • anything unrecognized is KEPT under [CatalogCategory.OTHER].
 *
 * English + Arabic keyword sets; per-provider exact folded names override via
 * [overrides].
 */
class SectionClassifier(
    private val overrides: Map<String, Map<String, CatalogCategory>> = emptyMap(),
) {
    data class Result(
        val category: CatalogCategory,
        val genre: CatalogGenre? = null,
        val ignored: Boolean = false,
        val region: CatalogRegion? = null,
    ) {
        /**
         * Stable lane key: genre and region lanes are keyed by their content key,
         * not the row name; OTHER keys by the folded row name and everything
         * else by its category key.
         */
        fun laneKey(rowName: String): String = when (category) {
            CatalogCategory.GENRE -> "genre:${genre?.key}"
            CatalogCategory.REGION -> "region:${region?.key}"
            // The folded name is padded, so trim it: "New Stuff!" keys as "other:new stuff".
            CatalogCategory.OTHER -> "other:${SectionClassifier.fold(rowName).trim()}"
            else -> category.key
        }
    }

    @JvmOverloads
    fun classify(providerId: String, rowName: String, world: MediaKind = MediaKind.Anime): Result {
        // Fold once; override keys must already be in folded, trimmed form to be found.
        val folded = fold(rowName)

        // 1. Exact per-provider overrides win.
        overrides[providerId]?.get(folded.trim())?.let { return Result(it) }

        // Runs after the overrides, so a provider can still map a blank name through an override
        // keyed by the empty string.
        if (folded.isBlank()) return Result(CatalogCategory.OTHER)

        // 2. World-aware classification.
        return when (world) {
            MediaKind.Anime -> classifyAnime(folded)
            else -> classifyGeneral(folded)
        }
    }

    private class Rule(val category: CatalogCategory?, keywords: List<String>) {
        // null category == "drop"
        val keywords = keywords.map { fold(it).trim() }
    }

    // Order matters: the first matching rule wins, and the first rule (personal
    // lists) marks the row as ignored.
    private val rules = listOf(
        Rule(null, listOf(
            "continue watching", "watch history", "my list", "favorites", "favourites",
            "تابع المشاهده", "متابعه المشاهده", "اكمل المشاهده", "سجل المشاهده", "قائمتي",
            "المفضله", "adult", "للكبار", "للبالغين",
        )),
        Rule(CatalogCategory.NEW_THIS_WEEK, listOf(
            "this week", "weekly", "هذا الاسبوع", "الاسبوع",
        )),
        Rule(CatalogCategory.LATEST_EPISODES, listOf(
            "episode", "حلقات", "الحلقه", "حلقه",
        )),
        Rule(CatalogCategory.MOVIES, listOf(
            "movie", "film", "افلام", "فيلم",
        )),
        Rule(CatalogCategory.COMPLETED, listOf(
            "completed", "complete", "finished", "مكتمل",
        )),
        Rule(CatalogCategory.AIRING, listOf(
            "airing", "ongoing", "currently", "on air", "this season", "current season",
            "seasonal", "يعرض", "مستمر", "الموسم", "قيد العرض", "جاري العرض", "الحاليه",
        )),
        Rule(CatalogCategory.TOP_RATED, listOf(
            "top rated", "highest rated", "best", "الاعلي تقييم", "الافضل", "افضل", "تقييم",
        )),
        Rule(CatalogCategory.POPULAR, listOf(
            "popular", "trending", "most viewed", "most watched",
            "الاكثر مشاهده", "الاكثر شهره", "الاكثر", "الشائع", "رائج", "شعبيه",
        )),
        Rule(CatalogCategory.FEATURED, listOf(
            "featured", "pinned", "picks", "recommended", "spotlight",
            "مثبت", "مميز", "مختار", "مقترح", "ترشيح",
        )),
        Rule(CatalogCategory.RECENTLY_ADDED, listOf(
            "recently added", "recent", "latest", "newest", "new", "added",
            "احدث", "اخر", "جديد", "مضاف",
        )),
    )

    private fun classifyAnime(folded: String): Result {
        for (rule in rules) {
            // Latin keywords match only at a word start but not to its end, so "new" also hits
            // "newest"; this is why "this week" and the other rules sit ahead of RECENTLY_ADDED.
            if (rule.keywords.any { kw -> matches(folded, kw) }) {
                val category = rule.category
                return if (category == null) Result(CatalogCategory.OTHER, ignored = true)
                else Result(category)
            }
        }
        // Genres come after every rule, so "Action Movies" in the anime world is MOVIES, not
        // GENRE.
        genreOf(folded)?.let { return Result(CatalogCategory.GENRE, genre = it) }
        // Series words only count after the genre check.
        if (seriesWords.any { kw -> matches(folded, kw) }) return Result(CatalogCategory.SERIES)
        return Result(CatalogCategory.OTHER)
    }

    // General worlds: personal lists are ignored first; region and general
    // dimension lanes (ramadan, dubbed, shows) match the folded name; the
    // remaining lanes (except movies) and genres match the name with its kind
    // words stripped; whatever is left is "other".
    private fun classifyGeneral(folded: String): Result {
        for (kw in rules.first().keywords) { // personal lists: never ours
            if (matches(folded, kw)) return Result(CatalogCategory.OTHER, ignored = true)
        }
        // Region is checked before the generalRules lanes, so a name that names both a region and
        // "dubbed" goes to REGION.
        regionKeywords.firstOrNull { matches(folded, it.second) }
            ?.let { (region, _) -> return Result(CatalogCategory.REGION, region = region) }
        for (rule in generalRules) {
            if (rule.keywords.any { kw -> matches(folded, kw) }) {
                // Every generalRules entry carries a category.
                return Result(rule.category!!)
            }
        }
        val stripped = stripKindWords(folded)
        // A name made only of kind words, such as "Movies" or "افلام", lands in RECENTLY_ADDED
        // instead of OTHER.
        if (stripped.isBlank()) return Result(CatalogCategory.RECENTLY_ADDED) // bare "افلام"
        // drop(1) skips the personal-list rule checked above; MOVIES is skipped so a general world
        // never gets a movies lane.
        for (rule in rules.drop(1)) {
            if (rule.category == CatalogCategory.MOVIES) continue
            if (rule.keywords.any { kw -> matches(stripped, kw) }) {
                return Result(rule.category!!)
            }
        }
        genreOf(stripped)?.let { return Result(CatalogCategory.GENRE, genre = it) }
        return Result(CatalogCategory.OTHER)
    }

    // Drops the media-kind words of a row name; an Arabic kind word also drops
    // any word that contains it. What remains decides its shelf.
    private fun stripKindWords(folded: String): String {
        val kept = folded.trim().split(' ').filter { word ->
            word.isNotBlank() && kindWords.none { kw ->
                kw == word || (kw.first() !in 'a'..'z' && word.contains(kw))
            }
        }
        // Keep the space padding so the leading-space rule in matches still applies; an
        // all-kind-word name becomes " ", which is blank.
        return if (kept.isEmpty()) " " else " ${kept.joinToString(" ")} "
    }

    private val generalRules = listOf(
        Rule(CatalogCategory.RAMADAN, listOf("رمضان", "ramadan")),
        Rule(CatalogCategory.DUBBED, listOf("مدبلج", "dubbed")),
        Rule(CatalogCategory.SHOWS, listOf("العروض", "عروض", "برامج", "tv shows", "shows")),
    )

    private val genreKeywords = CatalogGenre.entries.flatMap { genre ->
        genre.keywords.map { kw -> genre to fold(kw).trim() }
    }

    // All region keywords, folded; the first match wins.
    private val regionKeywords = CatalogRegion.entries.flatMap { region ->
        region.keywords.map { kw -> region to fold(kw).trim() }
    }

    /**
     * For "sci-fi action" folded, both genre keywords match and the genre whose keyword has more
     * characters wins; on a tie maxByOrNull keeps the first.
     */
    private fun genreOf(folded: String): CatalogGenre? =
        // Best-of, not first-of: a row that names two genres belongs to the one
        // with the longer matching keyword.
        genreKeywords.filter { (_, kw) -> matches(folded, kw) }
            .maxByOrNull { (_, kw) -> kw.length }?.first

    companion object {
        // Lowercase + Arabic diacritics, tatweel and letter-variant normalization
        // so different provider spellings of the same name match.
        private val diacritics = Regex("[\\u064B-\\u065F\\u0670\\u0640]") // tanween..sukun and more, dagger alif, tatweel
        /**
         * Any run of characters that are neither letters nor decimal digits becomes one space.
         */
        private val noise = Regex("[^\\p{L}\\p{Nd}]+")

        // World hint for one row name, for surfaces that hold a name but no row.
        // Returns null when the name carries no kind words, so callers can fall
        // through to their own fallback.
        fun worldHint(name: String?): MediaKind? {
            if (name.isNullOrBlank()) return null
            val folded = fold(name)
            // Anime is tried first, so "Anime Movies" hints Anime and not Movie.
            if (animeWords.any { kw -> matches(folded, kw) }) return MediaKind.Anime
            if (movieWords.any { kw -> matches(folded, kw) }) return MediaKind.Movie
            if (seriesWords.any { kw -> matches(folded, kw) }) return MediaKind.TvSeries
            return null
        }

        /**
         * fold("  Top-Rated!! ") gives " top rated ".
         */
        fun fold(raw: String): String {
            val s = raw.lowercase()
                .replace(diacritics, "")
                .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
                .replace('ة', 'ه')
                .replace('ى', 'ي').replace('ؤ', 'و').replace('ئ', 'ي')
            // Padded single spaces: whole-word matching without a regex per rule.
            return " ${noise.replace(s, " ").trim()} "
        }

        // Latin keywords must start a word; Arabic ones may match inside a word.
        private fun matches(folded: String, keyword: String): Boolean =
            keyword.isNotEmpty() && folded.contains(if (keyword.first() in 'a'..'z') " $keyword" else keyword)

        // Kind markers, folded.
        private val animeWords = listOf("انمي", "anime").map { fold(it).trim() }
        private val movieWords = listOf("افلام", "فيلم", "movie", "movies", "film", "films")
            .map { fold(it).trim() }
        /**
         * "العروض", "برامج" and "shows" make an anime row SERIES but a general row SHOWS.
         */
        private val seriesWords = listOf("مسلسل", "series", "دراما", "drama", "العروض", "برامج", "shows")
            .map { fold(it).trim() }

        // Media-kind words stripped before lane matching; "دراما"/"drama" stay.
        private val kindWords = movieWords + seriesWords.filter { it != "دراما" && it != "drama" } + "مسلسلات"
    }
}
