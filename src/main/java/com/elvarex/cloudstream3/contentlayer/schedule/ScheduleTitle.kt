/*
 * Holds what is needed to match one title to a schedule: provider page URLs, media kind, candidate
 * titles and optional ids. The factory builds it from a UnifiedContent, and key and
 * evidenceSignature turn it into comparable strings.
 */
package com.elvarex.cloudstream3.contentlayer.schedule

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

data class ScheduleTitle(
    val pages: List<String>,
    val kind: MediaKind,
    val titles: List<String>,
    val year: Int? = null,
    val anilistId: Int? = null,
    val imdbId: String? = null,
    val country: String? = null,
    val classicCartoon: Boolean = false,
    val singleVideo: Boolean = false,
) {
    /**
     * Sorting makes the key independent of provider order, so pages ["b", "a"] and ["a", "b"] both
     * give "a|b".
     */
    val key: String get() = pages.sorted().joinToString("|")
    /** Only titles with provider pages that are not movies, classic cartoons or
     *  single videos are eligible for a schedule. */
    val eligible: Boolean
        get() = pages.isNotEmpty() &&
            !classicCartoon &&
            !singleVideo &&
            kind != MediaKind.Movie

    /** The identity evidence of this title: kind, sorted Latin titles, year,
     *  AniList id, IMDb id and country code, joined with "|". */
    val evidenceSignature: String get() {
        val kind = kind.name
        // Sorting makes title order irrelevant, and "/" keeps the titles apart from the "|" field
        // separator.
        val titles = ScheduleMatcher.latinTitles(titles).sorted().joinToString("/")
        // Absent values become empty segments, so each field keeps its position in the joined
        // string.
        val year = year?.toString().orEmpty()
        val anilist = anilistId?.toString().orEmpty()
        val imdb = imdbId.orEmpty()
        val country = com.elvarex.cloudstream3.contentlayer.schedule.CountryCodes.of(country).orEmpty()
        return listOf(kind, titles, year, anilist, imdb, country).joinToString("|")
    }

    companion object {
        fun of(
            content: UnifiedContent,
            extraTitles: List<String> = emptyList(),
            year: Int? = content.year,
            anilistId: Int? = content.externalIds.anilistId,
            imdbId: String? = content.externalIds.imdbId,
            country: String? = null,
            classicCartoon: Boolean = false,
            singleVideo: Boolean = false,
        ): ScheduleTitle {
            // Blank and repeated URLs are dropped, so content whose providers all have blank URLs
            // gets no pages and is not eligible.
            val pages = content.providers
                .map { it.url }
                .filter { it.isNotBlank() }
                .distinct()
            val kind = content.mediaKind
            // Null title fields are skipped, and distinct keeps first occurrences, so English
            // comes first, then romaji, original, display and extras.
            val titles = listOfNotNull(
                content.titles.english,
                content.titles.romaji,
                content.titles.original,
                content.titles.display,
            ).plus(extraTitles).distinct()
            return ScheduleTitle(
                pages, kind, titles, year, anilistId, imdbId, country,
                classicCartoon, singleVideo,
            )
        }
    }
}
