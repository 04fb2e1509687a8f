package com.elvarex.cloudstream3.contentlayer.sources.animeslayer

import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.contentlayer.normalize.TitleNormalizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Pure parsing of catalog responses and of titles.
 * The site's taxonomy is Arabic and its slugs are opaque — both mapped
 * to domain types here and nowhere else.
 */
object AnimeSlayerParser {
    data class Item(
        val slug: String,
        val title: String,
        val form: Form,
        val year: Int?,
        val poster: String?,
        val ongoing: Boolean?,
    )

    enum class Form(val tvType: TvType) {
        SERIES(TvType.Anime),
        MOVIE(TvType.AnimeMovie),
        SPECIAL(TvType.OVA),
    }

    data class TitleKey(val key: String, val season: Int?)

    // Lenient parsing tolerates loosely formatted bodies; unknown keys are ignored.
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Maps the Arabic `type` label to a domain form (hamza forms of alef are folded first). */
    fun formOf(label: String?): Form? = when (label?.trim()?.replace('أ', 'ا')?.replace('إ', 'ا')) {
        "اونا" -> Form.SERIES
        "مسلسل" -> Form.SERIES
        "فيلم" -> Form.MOVIE
        "خاصة", "خاصه" -> Form.SPECIAL
        "اوفا" -> Form.SPECIAL
        else -> null
    }

    /** True when the title or slug marks a live-action entry. */
    fun isLiveAction(title: String, slug: String): Boolean {
        return liveAction.containsMatchIn(title) || liveAction.containsMatchIn(slug)
    }

    /**
     * A catalog href → slug. Only the single path segment after /title/ is accepted;
     * anything else yields null.
     */
    fun slugOf(href: String?): String? {
        val h = href?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val hostAndPath = if (h.contains("://")) h.substringAfter("://") else h
        val path = (if (h.contains("://")) "/" + hostAndPath.substringAfter('/', "") else hostAndPath)
            .substringAfter("/title/", "")
            .substringBefore('?').substringBefore('#').trim('/')
        // A nested path such as "abc/ep1" is rejected rather than truncated.
        return path.takeIf { it.isNotEmpty() && '/' !in it }
    }

    /** Parses a catalog response body (an array, or an object with `results`/`data`) into items, one per slug. */
    fun parse(text: String): List<Item> {
        // A malformed body yields an empty list instead of throwing.
        val root = runCatching { json.parseToJsonElement(text) }.getOrNull() ?: return emptyList()
        val array = (root as? JsonArray)
            ?: (root as? JsonObject)?.let { (it["results"] ?: it["data"]) as? JsonArray }
            ?: return emptyList()
        return array.mapNotNull { element ->
            val o = element as? JsonObject ?: return@mapNotNull null
            // A literal "null" string or a blank value counts as absent.
            fun str(key: String) = (o[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
            val title = str("title") ?: return@mapNotNull null
            val slug = slugOf(str("href")) ?: return@mapNotNull null
            val form = formOf(str("type")) ?: return@mapNotNull null
            if (isLiveAction(title, slug)) return@mapNotNull null
            Item(
                slug = slug,
                title = title,
                form = form,
                year = str("season")?.toIntOrNull()?.takeIf { it in 1950..2100 }
                    ?: TitleNormalizer.stripYear(title).second,
                poster = str("image")?.takeIf { it.startsWith("http") },
                ongoing = when (str("status")) { "مستمر" -> true; "مكتمل" -> false; else -> null },
            )
        }.distinctBy { it.slug }
    }

    /**
     * Builds a matching key from a title. A trailing season marker (2 or higher) is
     * captured aside and appended to the key as ` sN`; movies also drop a trailing "movie".
     * Returns null when the title does not normalize to a Latin key.
     */
    fun titleKey(title: String, form: Form): TitleKey? {
        var t = title.trim()
        var season: Int? = null
        // The season patterns are tried in order, and only the first that matches is used. A
        // season below 2 leaves the title untouched, so "Foo 1st Season" keeps its suffix in the
        // key. "Foo 2nd Season" gives key "<foo> s2" with season 2.
        ordinalSeason.find(t)?.let {
            val n = it.groupValues[1].toInt()
            if (n >= 2) { season = n; t = t.removeRange(it.range) }
        }
        if (season == null) {
            seasonN.find(t)?.let {
                val n = it.groupValues[1].toInt()
                if (n >= 2) { season = n; t = t.removeRange(it.range) }
            }
        }
        if (season == null) {
            wordSeason.find(t)?.let {
                // Every word the pattern accepts is in the map, so a match always sets a season
                // and strips the suffix.
                season = words[it.groupValues[1].lowercase()]
                t = t.removeRange(it.range)
            }
        }
        // This runs after season stripping, so only a "movie" left at the end is dropped.
        if (form == Form.MOVIE) t = trailingMovie.replace(t, "")
        val key = TitleNormalizer.normalizeLatin(t) ?: return null
        return TitleKey(if (season != null) "$key s$season" else key, season)
    }

    /** Turns a slug into space-separated words, dropping `x<digits>` tokens. */
    fun slugWords(slug: String): String {
        // "foo-bar-x12" becomes "foo bar". An x-digit run inside a word is removed too.
        val spaced = Regex("""x\d+""").replace(slug, " ").replace('-', ' ')
        return Regex("""\s+""").replace(spaced, " ").trim()
    }

    private val liveAction = Regex("""live[\s-]*action""", RegexOption.IGNORE_CASE)
    private val ordinalSeason = Regex("""\s+(\d{1,2})(?:st|nd|rd|th)\s+season$""", RegexOption.IGNORE_CASE)
    private val seasonN = Regex("""\s+season\s+(\d{1,2})$""", RegexOption.IGNORE_CASE)
    private val wordSeason = Regex("""\s+(second|third|fourth|fifth|sixth)\s+season$""", RegexOption.IGNORE_CASE)

    private val words = mapOf("second" to 2, "third" to 3, "fourth" to 4, "fifth" to 5, "sixth" to 6)

    private val trailingMovie = Regex("""\s+movie$""", RegexOption.IGNORE_CASE)
}
