package com.elvarex.cloudstream3.contentlayer.model

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.registry.SourceProfiles
import kotlinx.serialization.Serializable

/**
 * Multi-source, authority-ranked metadata about one piece of content. Every field is
 * [Sourced] so the UI can show WHERE it came from and so a weaker source never
 * overwrites a stronger one.
 */
@Serializable
data class ContentMetadata(
    val country: Sourced<String>? = null,
    val year: Sourced<Int>? = null,
    val language: Sourced<String>? = null,
    val subtitles: Sourced<String>? = null,
    val dub: Sourced<DubState>? = null,
    val imdbId: Sourced<String>? = null,
    val tmdbId: Sourced<String>? = null,
    /** Provider-authored sections. */
    val sections: List<ProviderSection> = emptyList(),
    /** Cross-provider id links. */
    val providerIds: Map<String, String> = emptyMap(),
    /** Neutral page shape the detail screen renders to. */
    val shape: Sourced<PageShape>? = null,
    /** Version of the page-fact extraction; merging keeps the highest. */
    val pageFactsVersion: Int = 0,
) {
    /** Most complete content facet any section claims; drives the rendering slice. */
    val form: ContentForm? get() = sections.mapNotNull { it.form }.maxByOrNull { it.ordinal }

    /**
     * pageFactsVersion is not checked, so metadata carrying only a version counts as empty and is
     * dropped by mergedWith.
     */
    val isEmpty: Boolean get() =
        country == null && year == null && language == null && subtitles == null &&
            dub == null && imdbId == null && tmdbId == null && sections.isEmpty() &&
            providerIds.isEmpty() && shape == null

    /**
     * Merge incoming metadata, where each field is taken ONLY from strictly stronger
     * evidence. A weaker source can never overwrite; an EQUAL-strength conflict keeps
     * the first (non empty) value — but for Country it goes to the provider-specific
     * country AUTHORITY ([SourceProfiles.countryAuthority]). Sections are appended
     * without duplicates and providerIds merged, keeping this side's entries.
     */
    fun mergedWith(other: ContentMetadata?): ContentMetadata {
        if (other == null || other.isEmpty) return this
        // Returns other unchanged, so this side's pageFactsVersion is lost even when it is higher.
        if (this.isEmpty) return other
        fun <T : Any> pick(
            mine: Sourced<T>?, theirs: Sourced<T>?,
            authority: ((Sourced<T>) -> Int)? = null,
        ): Sourced<T>? {
            if (theirs == null) return mine
            // Strictly greater only; on equal strength without an authority, this side's value
            // stays.
            if (mine == null || theirs.strength > mine.strength) return theirs
            // The authority breaks ties only at equal strength, and an equal authority still keeps
            // this side.
            if (theirs.strength == mine.strength && authority != null &&
                authority(theirs) > authority(mine)
            ) return theirs
            return mine
        }
        return ContentMetadata(
            country = pick(country, other.country) { SourceProfiles.countryAuthority(it.providerId) },
            year = pick(year, other.year),
            language = pick(language, other.language),
            subtitles = pick(subtitles, other.subtitles),
            dub = pick(dub, other.dub),
            imdbId = pick(imdbId, other.imdbId),
            tmdbId = pick(tmdbId, other.tmdbId),
            sections = (sections + other.sections).distinctBy { it.providerId to it.key },
            providerIds = other.providerIds + providerIds,
            shape = pick(shape, other.shape),
            pageFactsVersion = maxOf(pageFactsVersion, other.pageFactsVersion),
        )
    }

    /**
     * Does [other] name DIFFERENT content than this page? Returns a short description
     * of the conflict, or null. Comparable markers only:
     *  - Distinct IMDb ids always conflict.
     *  - Distinct TMDB ids only when the part before '/' matches.
     *  - For movies, the YEAR only when both sides carry page-strength evidence and
     *    it differs by more than one year.
     * Missing evidence never conflicts.
     */
    fun conflictWith(other: ContentMetadata?, kind: MediaKind): String? {
        if (other == null) return null
        val mineI = imdbId?.value
        val theirsI = other.imdbId?.value
        // Checked first, so an IMDb conflict is reported ahead of any TMDB or year conflict.
        if (mineI != null && theirsI != null && mineI != theirsI) return "imdb $mineI≠$theirsI"
        val mineT = tmdbId?.value
        val theirsT = other.tmdbId?.value
        // "movie/1" against "movie/2" conflicts, but "movie/1" against "tv/1" does not. Ids
        // without '/' compare whole, so they never conflict.
        if (mineT != null && theirsT != null &&
            mineT.substringBefore('/') == theirsT.substringBefore('/') && mineT != theirsT
        ) return "tmdb $mineT≠$theirsT"
        if (kind == MediaKind.Movie) {
            val mineY = year?.takeIf { it.strength == MetaStrength.PAGE }?.value
            val theirsY = other.year?.takeIf { it.strength == MetaStrength.PAGE }?.value
            // A one-year gap is tolerated: 2019 against 2020 passes, while 2019 against 2021
            // conflicts.
            if (mineY != null && theirsY != null && kotlin.math.abs(mineY - theirsY) > 1) {
                return "year $mineY≠$theirsY"
            }
        }
        return null
    }

    companion object {
        val EMPTY = ContentMetadata()
    }
}
