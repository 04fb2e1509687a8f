package com.elvarex.cloudstream3.contentlayer.schedule

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs

/**
 * Pure identity resolution for schedule rows: normalise OTT titles, resolve them
 * against TVmaze and AniList candidates, and decide matches with explicit evidence.
 *
 *  - **Years are chronological.** TVmaze allows ±1 year around a show's run;
 *    AniList allows ±1 year around the start year.
 *  - **Arabic titles are skipped on the Latin providers.**
 *  - **Only Latin titles are matched.** A row whose title matches no candidate
 *    returns [MatchDecision.NoMatch].
 */
object ScheduleMatcher {

    /** Below this length a title is too generic to match on its own. */
    private const val MIN_TITLE_LENGTH = 3

    private val arabic = Regex("[\\u0600-\\u06FF]")
    private val latinLetter = Regex("[A-Za-z]")
    private val marks = Regex("\\p{M}+")
    /**
     * Each run of non-letter, non-digit characters becomes a single space. For example,
     * "Re:Zero!!" becomes "re zero".
     */
    private val separators = Regex("[^\\p{L}\\p{N}]+")

    // Only episodic formats are matched.
    private val SERIES_FORMATS = setOf("TV", "TV_SHORT", "ONA")

    /** Lowercase, strip accents/punctuation, collapse whitespace. */
    fun normalize(title: String): String {
        // Dotless ı and dotted İ are mapped first, since lowercasing alone leaves ı distinct from
        // i. "×" and "&" become words so "Hunter×Hunter" and "hunter x hunter" normalise alike.
        val ascii = title
            .replace('ı', 'i').replace('İ', 'i')
            .replace("×", " x ").replace("&", " and ")
            .lowercase()
        // NFKD splits "é" into "e" plus a combining mark, which the marks regex then drops. For
        // example, "Pokémon" becomes "pokemon".
        val decomposed = Normalizer.normalize(ascii, Normalizer.Form.NFKD)
        return decomposed
            .replace(marks, "")       // combining marks
            .replace(separators, " ") // punctuation and symbols
            .trim()
    }

    /** Latin titles only: ≥2 Latin letters and none from an Arabic script. */
    fun latinTitles(titles: List<String>): List<String> = titles
        .filter { arabic.containsMatchIn(it).not() && latinLetter.findAll(it).count() >= 2 }
        .map { it.trim() }
        .filter { normalize(it).length >= MIN_TITLE_LENGTH }
        .distinctBy { normalize(it) }

    /** A title can be searched by name only with a Latin title and a stated year. */
    fun titleMatchable(t: ScheduleTitle): Boolean = latinTitles(t.titles).isNotEmpty() && t.year != null

    private fun keys(title: ScheduleTitle): Set<String> =
        latinTitles(title.titles).mapTo(HashSet()) { normalize(it) }

    // ── TVmaze ──────────────────────────────────────────────────────────────

    /**
     * A show matches when a title key produces exactly one candidate that (a) has
     * no conflicting country, (b) runs within ±1 year of `title.year`, and (c) has
     * no conflicting IMDb id.
     *
     * @param currentYear end year used for shows that have not ended.
     */
    fun matchTvMaze(
        title: ScheduleTitle,
        candidates: List<TvMazeShow>,
        currentYear: Int,
    ): MatchDecision {
        val keys = keys(title)
        // When every title is Arabic or too short, there is no match, whatever the year.
        if (keys.isEmpty()) return MatchDecision.NoMatch("no Latin title")
        val year = title.year ?: return MatchDecision.NoMatch("no stated year")
        // Duplicate ids are collapsed first, so one show listed twice cannot yield Ambiguous.
        val byRoute = candidates.distinctBy { it.id }.filter { normalize(it.name) in keys }
        if (byRoute.isEmpty()) {
            return MatchDecision.NoMatch("no show named ${keys.joinToString("/")}")
        }
        val country = CountryCodes.of(title.country)
        val matches = byRoute.filter { show ->
            val premiered = show.premiered ?: return@filter false
            // A show that has not ended is treated as running through currentYear.
            val end = show.ended ?: currentYear
            // A show that premiered in 2019 and ended in 2021 accepts stated years 2018 to 2022. A
            // show with no premiere year is always rejected.
            premiered - 1 <= year && year <= end + 1 &&
                (country == null || show.country == null || show.country == country) &&
                // With both IMDb ids present they must agree.
                (title.imdbId == null || show.imdbId == null || show.imdbId == title.imdbId)
        }
        return when {
            matches.isEmpty() -> MatchDecision.NoMatch(
                "named shows outside year $year / country $country: " + byRoute.map { it.id },
            )
            matches.size > 1 -> MatchDecision.Ambiguous(
                "shows " + matches.map { "${it.id}:${it.name}(${it.premiered})" },
            )
            else -> {
                val show = matches.single()
                MatchDecision.Matched(
                    ScheduleIdentity(ScheduleSource.TVMAZE, show.id, show.name,
                        MatchEvidence.TITLE, show.country),
                )
            }
        }
    }

    // ── AniList ───────────────────────────────────────────────────────────

    /**
     * An item matches when a Latin alias produces a TV-shaped entry starting within
     * ±1 year of the stated year. Absent year → no match.
     */
    fun matchAniList(title: ScheduleTitle, candidates: List<AniListMedia>): MatchDecision {
        val keys = keys(title)
        if (keys.isEmpty()) return MatchDecision.NoMatch("no Latin title")
        val year = title.year ?: return MatchDecision.NoMatch("no stated year")
        val byRoute = candidates.distinctBy { it.id }.filter { media ->
            media.titles.any { normalize(it) in keys }
        }
        if (byRoute.isEmpty()) {
            return MatchDecision.NoMatch("no anime titled ${keys.joinToString("/")}")
        }
        val matches = byRoute.filter {
            // A stated year of 2020 accepts start years 2019 to 2021. A null startYear or a
            // non-series format is rejected.
            it.format in SERIES_FORMATS && it.startYear != null && abs(it.startYear - year) <= 1
        }
        return when {
            matches.isEmpty() -> MatchDecision.NoMatch(
                "titled anime of another form or year: " +
                    byRoute.map { "${it.id}:${it.format}(${it.startYear})" },
            )
            matches.size > 1 -> MatchDecision.Ambiguous(
                "anime ${matches.map { "${it.id}(${it.startYear})" }}",
            )
            else -> MatchDecision.Matched(
                ScheduleIdentity(ScheduleSource.ANILIST, matches.single().id,
                    matches.single().titles.first(), MatchEvidence.TITLE, null),
            )
        }
    }

    /**
     * True when the matched show's country contradicts an explicitly stated one.
     * Unknown on either side is no conflict.
     */
    fun countryConflict(title: ScheduleTitle, identity: ScheduleIdentity): Boolean {
        // An unrecognised or absent stated country counts as no conflict.
        val stated = CountryCodes.of(title.country) ?: return false
        val resolved = identity.country ?: return false
        return stated != resolved
    }
}
