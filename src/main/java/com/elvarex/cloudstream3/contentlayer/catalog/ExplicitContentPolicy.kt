package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ProviderHomeRow
import com.elvarex.cloudstream3.contentlayer.ProviderSearchHit
import com.elvarex.cloudstream3.contentlayer.details.UnifiedDetails
import com.elvarex.cloudstream3.contentlayer.model.ContentExternalIds
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.normalize.TitleNormalizer

/**
 * Single owner of the explicit-content blocking policy.
 *
 * A title is blocked when ANY of these positive signals fire:
 *   1. TMDB-confirmed adult flag ([Signals.tmdbAdult]).
 *   2. Exact TMDB ID on the curated denylist ([TMDB_IDS]).
 *   3. Exact IMDb ID on the curated denylist ([IMDB_IDS]).
 *   4. Exact source URL seen in an ADULT section earlier this session ([remember]).
 *   5. Exact TMDB/IMDb ID seen in an ADULT section earlier this session ([remember]).
 *   6. A tag that names an adult section or holds a strong phrase.
 *   7. A strong explicit phrase in any title.
 *   8. A strong explicit phrase in the plot.
 *   9. An adult URL path segment ([ADULT_PATH]).
 *  10. NORMALIZED TITLE match against the curated blocklist
 *      ([DISTINCT_LATIN], [REPORTED_CARDS]) — exact, never substring.
 *  11. (title, release year) fingerprint of a reported card ([YEAR_KEYS]).
 *
 * Anything else is ALLOWED. Every block logs the reason and provider id.
 */
object ExplicitContentPolicy {

    /** Structured verdict of one classification. */
    data class Verdict(val blocked: Boolean, val reason: String?)

    /** Accepted signals to match one title-shaped object (hit / card / details). */
    data class Signals(
        val titles: NormalizedTitles = NormalizedTitles(null, null, null, null, ""),
        val year: Int? = null,
        val url: String? = null,
        val ids: ContentExternalIds = ContentExternalIds(),
        val tags: List<String> = emptyList(),
        val plot: String? = null,
        val tmdbAdult: Boolean = false,
        val providerId: String? = null
    )

    private const val TAG = "ContentLayer.Explicit"

    private const val REMEMBER_CAP = 4000

    /** One session-remembered key with the reason it was harvested. */
    private data class Remembered(val key: String, val reason: String)

    /** Session-remembered keys (insertion-ordered FIFO cap). */
    private val remembered = LinkedHashMap<String, Remembered>()

    // ── Curated denylist ────────────────────────────────────────────────────

    private val TMDB_IDS: Set<Int> = setOf(
        27063,
        893694,
        86331
    )

    /** Lowercased IMDb ids. */
    private val IMDB_IDS: Set<String> = setOf(
        "", "", ""
    )

    /** Normalized Latin titles that are always blocked (whole-key equality). */
    private val DISTINCT_LATIN: Set<String> = setOf(
        "monamour",
        "monamour hd",
        "q desire",
        "sex chronicles of a french",
        "sex chronicles"
    )

    /** Exact normalized Latin keys blocked as reported cards. */
    private val REPORTED_CARDS: Set<String> = setOf(
        "",
        "",
        ""
    )

    /**
     * (normalized Latin key → exact release year this entry represents).
     * A key only blocks when the title's year matches as well.
     */
    private val YEAR_KEYS: Map<String, Int> = mapOf(
        "" to 2021,
        "" to 2011
    )

    // ── Category-row ADULT section names ────────────────────────────────────
    // The folded section name must contain one of these; entries starting
    // with a lowercase ASCII letter must follow a space.
    private val ADULT_SECTION: List<String> = listOf(
        "adult", "xxx", "porn", "erotic", "للكبار", "للبالغين"
    )

    private val STRONG_ARABIC = Regex(
        """للكبار فقط|للبالغين فقط|[إا]باحي|\+18|18\+"""
    )

    private val STRONG_LATIN = Regex(
        """(?i)\b(?:porn\w*|xxx|hentai|nsfw|erotica?)\b"""
    )

    /** Adult URL path segments. */
    private val ADULT_PATH = Regex(
        """(?iu)/(adults?|xxx|nsfw|porn|erotic|للكبار|للبالغين)(/|$|\?|#)"""
    )

    /** Path tokens too generic to prove a title URL is distinctive. */
    private val GENERIC_PATH = setOf(
        "movie", "movies", "film", "films", "series", "shows",
        "watch", "home", "index", "category", "categories", "genre", "tag",
        "adult", "xxx", "page", "video", "videos"
    )

    // ── Public classification surfaces ───────────────────────────────────────

    /** Whether a category-row title itself names an adult section. */
    fun isAdultSection(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        val f = SectionClassifier.fold(name)
        return ADULT_SECTION.any { tag ->
            if (tag.first() in 'a'..'z') f.contains(" $tag") else f.contains(tag)
        }
    }

    /**
     * Harvest one category section's cards. When the section is an ADULT
     * section every card is remembered (URL + TMDB/IMDb ids) and a later
     * cross-section / global-search bleed of the same url/id is blocked.
     */
    fun observeSection(sectionName: String, hits: List<ProviderSearchHit>) {
        observeRows(sectionName, listOf(ProviderHomeRow(sectionName, hits)))
    }

    /**
     * Region-scoped harvest. A rendered section group may contain a generic
     * label, a mixed inferred group, or a provider-specific adult label. Each
     * row is therefore checked on its own name (falling back to the group name).
     * URLs also shown by non-adult rows are never remembered.
     */
    fun observeRows(sectionName: String, rows: List<ProviderHomeRow>) {
        if (rows.isEmpty()) return
        val groupAdult = isAdultSection(sectionName)
        val adultRows = rows.filter { row ->
            isAdultSection(row.name.ifBlank { sectionName })
        }
        if (adultRows.isEmpty()) return
        if (!groupAdult && rows.size == 1) return

        val nonAdultUrls = rows
            .filter { row -> !isAdultSection(row.name.ifBlank { sectionName }) }
            .flatMap { it.hits }
            .mapNotNull { canonicalUrl(it.url) }
            .toHashSet()
        adultRows.forEach { row ->
            row.hits.forEach { hit ->
                remember(signalsOf(hit), REASON_SECTION, collidingUrls = nonAdultUrls)
            }
        }
    }

    /**
     * Observe category/section labels. When any label names an adult section
     * or holds a strong phrase, remember the title.
     */
    fun observeTags(tags: Collection<String>, signals: Signals) {
        if (tags.isEmpty()) return
        if (tags.any { isAdultSection(it) || hasStrongPhrase(it) }) {
            remember(signals, REASON_TAG)
        }
    }

    /** Whether a search/row hit must be dropped. Logs when blocked. */
    fun isProhibited(hit: ProviderSearchHit): Boolean {
        return verdict(signalsOf(hit)).blocked
    }

    /** Whether a merged catalog row must be dropped. Logs when blocked. */
    fun isProhibited(content: UnifiedContent): Boolean {
        return verdict(signalsOf(content)).blocked
    }

    /**
     * Whether a details payload must be blocked. Also observes the payload's
     * own tags/plot so a flagged title puts its provider URL/TMDB/IMDb into
     * this session's remember set.
     */
    fun isProhibited(details: UnifiedDetails): Boolean {
        val signals = Signals(
            titles = details.titles,
            year = details.year,
            url = details.providers.firstOrNull { it.url.isNotBlank() }?.url,
            ids = details.externalIds,
            tags = details.tags,
            plot = details.plot,
            providerId = details.providers.firstOrNull()?.providerId
        )
        observeTags(details.tags, signals)
        val plot = details.plot
        if (!plot.isNullOrBlank() && hasStrongPhrase(plot)) remember(signals, REASON_PLOT)
        return verdict(signals).blocked
    }

    /** Convenience entry for callers that have loose scalars instead of models. */
    fun isProhibited(
        title: String?,
        year: Int? = null,
        url: String? = null,
        ids: ContentExternalIds = ContentExternalIds(),
        tags: List<String> = emptyList(),
        plot: String? = null
    ): Boolean = verdict(
        Signals(
            titles = NormalizedTitles(title, null, null, title, title ?: ""),
            year = year,
            url = url,
            ids = ids,
            tags = tags,
            plot = plot
        )
    ).blocked

    fun verdict(signals: Signals): Verdict {
        val reason = reasonOf(signals) ?: return Verdict(false, null)
        // Audit line: reason, provider id and the first normalized title key.
        Log.i(TAG, "blocked reason=$reason provider=${signals.providerId ?: "-"} key=${latinKeys(signals).firstOrNull() ?: "-"}")
        return Verdict(true, reason)
    }

    /** Clear the session memory. */
    fun clearSession() {
        synchronized(remembered) { remembered.clear() }
    }

    // ── Core classification ──────────────────────────────────────────────────

    private fun reasonOf(signals: Signals): String? {
        if (signals.tmdbAdult) return REASON_TMDB_ADULT
        val tmdb = signals.ids.tmdbId
        if (tmdb != null && tmdb in TMDB_IDS) return REASON_DENY_TMDB
        val imdb = signals.ids.imdbId?.lowercase()
        if (imdb != null && imdb in IMDB_IDS) return REASON_DENY_IMDB

        // Session memory — exact keys only (URL, TMDB id, IMDb id).
        if (rememberedUrl(signals.url) != null) return REASON_HARVEST_URL
        if (tmdb != null && remembered.containsKey("tmdb:" + tmdb)) return REASON_HARVEST_TMDB
        if (imdb != null && remembered.containsKey("imdb:" + imdb)) return REASON_HARVEST_IMDB

        if (signals.tags.any { isAdultSection(it) || hasStrongPhrase(it) }) return REASON_TAG
        if (titleTexts(signals).any { hasStrongPhrase(it) }) return REASON_PHRASE
        signals.plot?.let { if (hasStrongPhrase(it)) return REASON_PLOT }
        signals.url?.let { if (ADULT_PATH.containsMatchIn(it)) return REASON_URL }

        // Exact normalized title / year-gated fingerprint — never substring.
        val keys = latinKeys(signals)
        if (keys.any { it in DISTINCT_LATIN }) return REASON_DENY_TITLE
        if (keys.any { it in REPORTED_CARDS }) return REASON_DENY_CARD
        val year = signals.year
        if (year != null && keys.any { YEAR_KEYS[it] == year }) return REASON_DENY_YEAR

        return null
    }

    private fun remember(
        signals: Signals,
        reason: String,
        collidingUrls: Set<String> = emptySet()
    ) {
        val keys = mutableListOf<String>()
        canonicalUrl(signals.url)?.let { url ->
            // Skip URLs also shown by non-adult rows or too generic to
            // identify a single title.
            if (url !in collidingUrls && isDistinctiveTitleUrl(url)) {
                keys += "${REMEMBER_URL_KEY}:$url"
            }
        }
        signals.ids.tmdbId?.let { keys += "tmdb:" + it }
        signals.ids.imdbId?.lowercase()?.let { keys += "imdb:" + it }
        if (keys.isEmpty()) return
        synchronized(remembered) {
            keys.forEach { key ->
                if (key in remembered) return@forEach
                if (remembered.size >= REMEMBER_CAP) remembered.remove(remembered.keys.first())
                remembered[key] = Remembered(key, reason)
                Log.i(TAG, "harvest reason=$reason key=${key.substringBefore(':')}")
            }
        }
    }

    private const val REMEMBER_URL_KEY = "url"

    private fun rememberedUrl(url: String?): String? {
        val canon = canonicalUrl(url) ?: return null
        return synchronized(remembered) { remembered["$REMEMBER_URL_KEY:$canon"]?.reason }
    }

    /** Lowercased and stripped of fragment and query; null when blank. */
    private fun canonicalUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        return url.substringBefore('#').substringBefore('?').trimEnd(*charArrayOf('/')).lowercase()
            .takeIf { it.isNotBlank() }
    }

    /**
     * Whether a URL has a provider-specific title slug. Generic section paths
     * such as `/movie` or `/category` are shared by many rows and therefore
     * unsafe as title identities.
     */
    private fun isDistinctiveTitleUrl(url: String): Boolean {
        val rest = url.substringAfter("://", url)
        val pathAndQuery = rest.substringAfter('/', "").trim(*charArrayOf('/'))
        if (pathAndQuery.isBlank()) return false

        return pathAndQuery
            .split(*charArrayOf('/'))
            .map { it.lowercase().substringBefore('.') }
            .any { segment ->
                segment.length >= 4 &&
                    segment !in GENERIC_PATH &&
                    segment.any { char -> !char.isDigit() }
            }
    }

    // ── Normalized matching helpers ──────────────────────────────────────────

    private fun titleTexts(signals: Signals): List<String> =
        listOfNotNull(
            signals.titles.display, signals.titles.original, signals.titles.english,
            signals.titles.arabic, signals.titles.romaji
        ).map { it.trim() }.filter { it.isNotEmpty() }

    /** Distinct normalized Latin keys of every title (metadata normalizer). */
    private fun latinKeys(signals: Signals): List<String> =
        titleTexts(signals).mapNotNull { TitleNormalizer.normalizeLatin(it) }.distinct()

    private fun hasStrongPhrase(text: String): Boolean =
        STRONG_ARABIC.containsMatchIn(text) || STRONG_LATIN.containsMatchIn(text)

    // ── Signal extraction ────────────────────────────────────────────────────

    private fun signalsOf(hit: ProviderSearchHit): Signals = Signals(
        titles = hit.titles,
        year = hit.year,
        url = hit.url,
        ids = hit.externalIds,
        tags = hit.metadata.sections.map { it.label },
        providerId = hit.providerId
    )

    private fun signalsOf(content: UnifiedContent): Signals = Signals(
        titles = content.titles,
        year = content.year,
        url = content.providers.firstOrNull { it.url.isNotBlank() }?.url,
        ids = content.externalIds,
        tags = emptyList(),
        providerId = content.providers.firstOrNull()?.providerId
    )

    // ── Reason labels (log-safe, no provider ids / titles / urls) ────────────
    private const val REASON_TMDB_ADULT = "tmdb_adult"
    private const val REASON_DENY_TMDB = "denylist_tmdb"
    private const val REASON_DENY_IMDB = "denylist_imdb"
    private const val REASON_HARVEST_URL = "harvest_url"
    private const val REASON_HARVEST_TMDB = "harvest_tmdb"
    private const val REASON_HARVEST_IMDB = "harvest_imdb"
    private const val REASON_SECTION = "section"
    private const val REASON_TAG = "tag"
    private const val REASON_PHRASE = "phrase"
    private const val REASON_PLOT = "plot"
    private const val REASON_URL = "url"
    private const val REASON_DENY_TITLE = "denylist_title"
    private const val REASON_DENY_CARD = "denylist_card"
    private const val REASON_DENY_YEAR = "denylist_year"
}
