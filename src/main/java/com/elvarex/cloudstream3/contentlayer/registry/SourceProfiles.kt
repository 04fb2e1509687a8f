package com.elvarex.cloudstream3.contentlayer.registry

import com.elvarex.cloudstream3.contentlayer.sources.common.WolfBuiltInSources

/**
 * What each provider IS, stated once so no phase asks "which sites are in this set?"
 * and every decision names a CLASS.
 */
object SourceProfiles {

    /** The general/movie sources. The order is the authority ranking - earlier is more
     * trusted for a general source. */
    val GENERAL_SOURCES: List<String> = listOf(
        "akwam", "aflaam", "cimaclub", "shahidwbas", "asia2tv-2"
    ) + WolfBuiltInSources.ids

    /** General sources whose "season" pages are filed as movies. */
    private val SEASON_PAGES_AS_MOVIES = setOf("akwam")

    /** The only sources whose reachable PAGES may contribute facts. */
    private val PAGE_FACTS = setOf("akwam", "aflaam")

    /** Per source, the URL path prefixes of its own pages that decide their own shape.
     * Allowlisted, not inferred. */
    private val PAGE_SHAPED_PATHS: Map<String, List<String>> = mapOf(
        "akwam" to listOf("/shows/"),
    )

    /** Sources that ATTEST "this item is catalogued" for a candidate, distinct from
     * contributing facts. */
    val CATALOG_EVIDENCE = setOf(
        "animeslayer",
    )

    /**
     * Membership includes every id from WolfBuiltInSources, appended after the ranked ones.
     */
    fun isGeneral(providerId: String): Boolean = providerId in GENERAL_SOURCES

    fun filesSeasonPagesAsMovies(providerId: String): Boolean = providerId in SEASON_PAGES_AS_MOVIES

    fun publishesPageFacts(providerId: String): Boolean = providerId in PAGE_FACTS

    /** How far a source is trusted on country; higher is more trusted, 0 is not at all. */
    fun countryAuthority(providerId: String): Int = when (providerId) {
        "akwam" -> 2
        "aflaam" -> 1
        else -> 0
    }

    /**
     * Whether [url] is one of this provider's OWN pages whose shape the page itself
     * decides: its path (query and fragment dropped, lowercased) starts with one of the
     * provider's allowlisted prefixes.
     */
    fun pageDecidesShape(providerId: String, url: String): Boolean {
        val shaped = PAGE_SHAPED_PATHS[providerId] ?: return false
        val path = "/${url.substringBefore('#').substringBefore('?').substringAfter("://", url).substringAfter('/', "")}"
            .lowercase()
        // Plain prefix match, so "/shows" without the trailing slash is not shaped.
        return shaped.any(path::startsWith)
    }

    fun isCatalogEvidence(providerId: String): Boolean = providerId in CATALOG_EVIDENCE

    /** Lower is more trusted. Catalog evidence ranks below every general source. */
    fun rank(providerId: String): Int =
        if (providerId in CATALOG_EVIDENCE) GENERAL_SOURCES.size
        else GENERAL_SOURCES.indexOf(providerId)
}
