package com.elvarex.cloudstream3.contentlayer.ids

import com.elvarex.cloudstream3.DubStatus
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.isMovieType

/**
 * Pure ID derivation helpers for the redesigned Wolf content layer.
 *
 * The functions mirror the legacy hash inputs so migrated features can
 * keep data across an ID-scheme migration instead of orphaning local state.
 */
object ContentIds {

    fun loadKindFor(responseKind: LoadKind?, type: TvType?): LoadKind? {
        if (responseKind == null) {
            return null
        }

        if (responseKind == LoadKind.Anime || MediaKind.fromTvType(type) == MediaKind.Anime) {
            return LoadKind.Anime
        }

        return responseKind
    }

    /**
     * Stable media id derived from [url] after stripping [mainUrl] and all slashes.
     */
    fun seriesId(url: String, mainUrl: String): Int {
        return url
            .replace(mainUrl, "", false)
            .replace("/", "", false)
            .hashCode()
    }

    // Anime episode ids mix in the dub status and, when present, the season.
    fun animeEpisodeId(seriesId: Int, episode: Int, season: Int?, dubStatusId: Int): Int {
        val seasonPart = if (season != null) season * 10_000 else 0
        return seriesId + episode + dubStatusId * 1_000_000 + seasonPart
    }

    fun tvSeriesEpisodeId(seriesId: Int, episode: Int, season: Int?): Int {
        val s = if (season != null) season * 100_000 else 0
        return seriesId + s + episode + 1
    }

    /**
     * Generic episode id for a load kind.
     *
     * - Anime: [animeEpisodeId] with the chosen dub status id.
     * - TV series: [tvSeriesEpisodeId] (dub status not part of the formula).
     * - Movie: there is only the single movie item, exposed via [movieId].
     */
    fun episodeId(kind: LoadKind, seriesId: Int, episode: Int, season: Int?, dubStatusId: Int = 0): Int {
        return when (kind) {
            LoadKind.Anime -> animeEpisodeId(seriesId, episode, season, dubStatusId)
            LoadKind.TvSeries -> tvSeriesEpisodeId(seriesId, episode, season)
            LoadKind.Movie -> seriesId
        }
    }

    // Ids under which resume state may be stored: anime (or an unknown type) checks
    // both the subbed and dubbed episode ids, movies the movie id, anything else none.
    fun resumeCandidateIds(seriesId: Int, episode: Int, season: Int?, storedType: TvType?): List<Int> {
        return when (storedType) {
            null, TvType.Anime, TvType.OVA -> listOf(DubStatus.Subbed, DubStatus.Dubbed)
                .map { animeEpisodeId(seriesId, episode, season, it.id) }
            else -> if (storedType.isMovieType()) listOf(movieId(seriesId)) else emptyList()
        }
    }

    /**
     * The first provider native id that is numeric, otherwise the numeric part of the
     * content id, otherwise a hash of the content id (or of the display title when the
     * id is blank).
     */
    fun legacyParentId(content: UnifiedContent): Int {
        content.providers
            .firstNotNullOfOrNull { it.nativeId?.toIntOrNull() }
            ?.let { return it }

        val id = content.id
        when {
            id.startsWith("series-") -> id.removePrefix("series-").toIntOrNull()?.let { return it }
            id.startsWith("bm-") -> id.removePrefix("bm-").toIntOrNull()?.let { return it }
        }
        return id.ifBlank { content.titles.display }.hashCode()
    }

    /**
     * Effective parent/series id: anime (or an unknown kind) uses the legacy parent id,
     * TV series and movies the series id.
     */
    fun parentId(kind: LoadKind?, legacyParentId: Int, seriesId: Int): Int {
        return when (kind ?: LoadKind.Anime) {
            LoadKind.Anime -> legacyParentId
            LoadKind.TvSeries,
            LoadKind.Movie,
            -> seriesId
        }
    }

    /**
     * All ids a My List entry may be stored under: the [parentId] first, then the
     * legacy parent id and the series id, without duplicates. Writes use [parentId].
     */
    fun myListReadIds(kind: LoadKind?, legacyParentId: Int, seriesId: Int): List<Int> =
        listOf(parentId(kind, legacyParentId, seriesId), legacyParentId, seriesId).distinct()

    fun legacyEpisodeId(providerName: String, data: String, episode: Int): Int {
        // Hash of the provider name, the episode data and the episode number.
        return (providerName + data + episode).hashCode()
    }

    /**
     * Resolves the persisted [TvType] name into a [TvType], falling back to the type
     * matching [loadKind] (anime when unknown) when the stored name is missing, unknown,
     * or disagrees with the kind about being a movie.
     */
    fun storedTvType(typeName: String?, loadKind: LoadKind?): TvType {
        val kind = loadKind ?: LoadKind.Anime
        val byName = typeName?.let { name -> TvType.entries.firstOrNull { it.name == name } }
        val isMovieKind = kind == LoadKind.Movie
        val expected = when (kind) {
            LoadKind.Anime -> TvType.Anime
            LoadKind.TvSeries -> TvType.TvSeries
            LoadKind.Movie -> TvType.Movie
        }
        if (byName != null && byName.isMovieType() == isMovieKind) {
            return byName
        }
        return expected
    }

    /**
     * Movie item id: the [seriesId] itself.
     */
    fun movieId(seriesId: Int): Int = seriesId
}
