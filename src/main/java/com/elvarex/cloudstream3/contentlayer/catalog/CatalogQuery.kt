package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.regional.ArabCountry
import com.elvarex.cloudstream3.contentlayer.regional.CatalogCollection
import com.elvarex.cloudstream3.contentlayer.regional.CatalogEra

/**
 * Immutable description of "which unified page do I want", identified by [cacheKey].
 * All fields are optional narrowing — the widest possible query is just [world].
 */
data class CatalogQuery(
    val world: MediaKind,
    val category: CatalogCategory = CatalogCategory.ALL,
    val region: CatalogRegion? = null,
    val genre: CatalogGenre? = null,
    val year: Int? = null,
    val status: CatalogStatus? = null,
    val sort: CatalogSort = CatalogSort.DEFAULT,
    /** Active provider ids to query. */
    val providers: Set<String> = emptySet(),
    val query: String? = null,
    val page: Int = 1,
    /** Stable lane id when this query backs one home section; part of [cacheKey]. */
    val laneKey: String? = null,
    /** When set, its identity (with [country], [era] and [decade]) is part of [cacheKey]. */
    val collection: CatalogCollection? = null,
    val country: ArabCountry? = null,
    val era: CatalogEra? = null,
    val decade: Int? = null,
) {
    /**
     * Segments are joined with "|" and unset fields become empty segments. Providers are sorted so
     * set order cannot change the key, and free-text queries are trimmed and lowercased, so " Foo"
     * and "foo" share one key. [page] is not part of the key.
     */
    val cacheKey: String
        get() = listOf(
            world.name,
            category.key,
            region?.key.orEmpty(),
            genre?.key.orEmpty(),
            year?.toString().orEmpty(),
            status?.key.orEmpty(),
            sort.key,
            providers.sorted().joinToString(","),
            query?.trim()?.lowercase().orEmpty(),
            laneKey.orEmpty(),
        ).joinToString("|") + collectionKey

    /** Empty for every query that has no collection. */
    private val collectionKey: String
        get() {
            // Without a collection, [country], [era] and [decade] add nothing, so keys for queries
            // without a collection stay unchanged.
            val c = collection ?: return ""
            return "|${c.key}|${country?.key.orEmpty()}|${era?.key.orEmpty()}|${decade ?: ""}"
        }

    /**
     * [world] is taken from the collection, so a query built here always matches its collection's
     * world.
     */
    companion object {
        /** A query that carries a collection, in the collection's own world. */
        fun of(
            collection: CatalogCollection,
            country: ArabCountry? = null,
            era: CatalogEra? = null,
        ) = CatalogQuery(world = collection.world, collection = collection, country = country, era = era)
    }
}
