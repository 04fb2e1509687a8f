package com.elvarex.cloudstream3.contentlayer.sources.common

import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.contentlayer.sources.animeslayer.AnimeSlayerIndex
import com.elvarex.cloudstream3.contentlayer.sources.animeslayer.AnimeSlayerProvider
import kotlin.time.Clock

/**
 * Wolf catalog sources: supplies the [MainAPI] entries for catalog-served providers.
 *
 * Different from [WolfBuiltInSources], which holds the built-in scraper providers.
 */
object WolfCatalogSources {

    // Shared index backing the AnimeSlayer provider, keyed to the current year.
    val animeSlayerIndex = AnimeSlayerIndex({ currentYear() })

    /**
     * Lazy, so there is one instance; supersede matches it by identity (===).
     */
    val animeSlayer: AnimeSlayerProvider by lazy { AnimeSlayerProvider(animeSlayerIndex) }

    fun create(): List<MainAPI> {
        return listOf(animeSlayer)
    }

    // Case-, whitespace-, dash- and underscore-insensitive key, so name variants
    // ("Anime Slayer", "anime_slayer") compare equal.
    private fun nameKey(name: String): String = name.lowercase().replace(Regex("[\\s_\\-]+"), "")

    /** Whether [name] denotes one of Wolf's catalog-served sources. */
    fun isCatalogSourceName(name: String): Boolean = nameKey(name) == nameKey("AnimeSlayer")

    /**
     * Drops entries of [apis] that carry a catalog source name (unless they are the very instances
     * returned by [create]), then appends the catalog instances not already present.
     */
    fun supersede(apis: List<MainAPI>): List<MainAPI> {
        // The same animeSlayer instance on every call.
        val catalog = create()
        // Keeps the catalog instance itself and drops other entries whose names match, such as
        // "anime_slayer".
        val kept = apis.filter { api -> catalog.any { it === api } || !isCatalogSourceName(api.name) }
        // Appends catalog instances only when absent, so repeat calls add no duplicates.
        val missing = catalog.filter { api -> kept.none { it === api } }
        return kept + missing
    }

    private fun currentYear(): Int {
        val millis = Clock.System.now().toEpochMilliseconds()
        // Whole days since epoch divided by the mean Gregorian year length. 1.7e12 ms is 19675
        // days, 53.87 years, so 2023.
        return (1970.0 + millis / 86400000L / 365.2425).toInt()
    }
}
