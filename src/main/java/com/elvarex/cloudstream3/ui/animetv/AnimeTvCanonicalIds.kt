package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.DubStatus
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.details.UnifiedDetails
import com.elvarex.cloudstream3.contentlayer.ids.ContentIds
import com.elvarex.cloudstream3.contentlayer.ids.LoadKind
import com.elvarex.cloudstream3.contentlayer.ids.SourceIdentity
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.ProviderEpisodeRef
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.model.UnifiedEpisode
import com.elvarex.cloudstream3.contentlayer.registry.SourceProfiles
import com.elvarex.cloudstream3.ui.WatchType
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.elvarex.cloudstream3.utils.downloader.DownloadObjects

/**
 * Canonical identity bridge for AnimeTv.
 *
 * Derives a stable integer series id from a content item's provider refs:
 *  1. **General** providers ([SourceProfiles.isGeneral]) — the id comes from
 *     [SourceIdentity.seriesIdOf] using the ref's native id.
 *  2. Other providers — the id is [ContentIds.seriesId] of the raw url and the
 *     provider's main url.
 *  3. When any general ref is present, the refs are probed in order and the
 *     first one whose id already has stored header/bookmark/watch-state data
 *     becomes the anchor; otherwise the first ref is used.
 *
 * The resolved anchor index is memoized per content id and ref set (bounded
 * LRU), so all surfaces of one details screen agree on one primary identity.
 */
object AnimeTvCanonicalIds {

    private const val DOWNLOAD_HEADER_CACHE = "download_header_cache"

    /** Series id for a raw url, using the named provider's main url. */
    fun seriesId(url: String, apiName: String): Int =
        ContentIds.seriesId(url, APIHolder.getApiFromNameNull(apiName)?.mainUrl ?: "")

    /**
     * Canonical series id for a whole content item. Uses the anchor when a
     * general provider is among the refs, else the first ref's raw url.
     */
    fun seriesId(content: UnifiedContent): Int {
        val refs = content.providers.filter { it.url.isNotBlank() }
        // With no usable ref, the id is the display title's hashCode, so two items with the same
        // title share an id.
        val first = refs.firstOrNull() ?: return content.titles.display.hashCode()
        if (refs.any { SourceProfiles.isGeneral(it.providerId) }) {
            // Filtering the same way as anchor() means anchor() cannot return null here; the let
            // only unwraps it.
            anchor(content)?.let { return it.second }
        }
        return seriesId(first.url, first.providerName)
    }

    /** Canonical series id for one specific content ref. */
    fun refSeriesId(content: UnifiedContent, ref: ProviderContentRef): Int =
        if (SourceProfiles.isGeneral(ref.providerId)) {
            SourceIdentity.seriesIdOf(
                ref.nativeId, ref.url, content.mediaKind, content.titles.display
            )
        } else {
            seriesId(ref.url, ref.providerName)
        }

    /**
     * The canonical anchor (primary provider ref + its series integer),
     * memoized per content. Null only when the content has no refs with
     * non-blank urls.
     */
    fun anchor(content: UnifiedContent): Pair<ProviderContentRef, Int>? {
        val refs = content.providers.filter { it.url.isNotBlank() }
        if (refs.isEmpty()) return null
        // The key lists providerId@url for every kept ref in order, e.g. "c1|a@u1,b@u2". Adding,
        // removing or reordering refs yields a new key, so a cached index always refers to this
        // exact list.
        val key = content.id + "|" + refs.joinToString(",") {
            it.providerId + "@" + it.url
        }
        val cachedIndex = synchronized(anchors) { anchors[key] }
        if (cachedIndex != null) {
            // getOrNull guards the index. If it is out of range, execution falls through and the
            // anchor is recomputed and re-cached.
            refs.getOrNull(cachedIndex)?.let { return it to refSeriesId(content, it) }
        }
        // Prefer the first candidate that already has local state; otherwise the first ref.
        val candidateIds = refs.map { ref -> refSeriesId(content, ref) }
        // Probing follows ref order, so the earliest ref with stored state wins. indexOfFirst
        // gives -1 when none has state.
        val stateIndex = candidateIds.indexOfFirst { hasStoredState(it) }
        val idx = if (stateIndex >= 0) stateIndex else 0
        // The fallback index 0 is memoized too. If state later appears under another ref's id, the
        // anchor stays put until this key is evicted.
        synchronized(anchors) { anchors[key] = idx }
        return refs[idx] to candidateIds[idx]
    }

    /**
     * A read that throws counts as "no stored state", so probing moves on to the next candidate
     * instead of failing.
     */
    private fun hasStoredState(id: Int): Boolean = runCatching {
        val folder = id.toString()
        CloudStreamApp.getKey<DownloadObjects.DownloadHeaderCached>(
            DOWNLOAD_HEADER_CACHE, folder
        ) != null ||
            DataStoreHelper.getBookmarkedData(id) != null ||
            DataStoreHelper.getResultWatchState(id) != WatchType.NONE
    }.getOrDefault(false)

    /**
     * Access-ordered LinkedHashMap (third argument true), so reads refresh an entry. Once a put
     * grows it past 256 keys, the least recently used key is dropped. It stores only the anchor
     * index; the series id is recomputed on each call.
     */
    private val anchors = object : LinkedHashMap<String, Int>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Int>?) = size > 256
    }

    /** Effective load kind; data without the field behaves as anime. */
    fun loadKind(details: UnifiedDetails): LoadKind = details.loadKind ?: LoadKind.Anime

    /** TvType for history/download rows, derived from the media type label and load kind. */
    fun tvType(details: UnifiedDetails): TvType =
        ContentIds.storedTvType(details.mediaTypeLabel, details.loadKind)

    fun isMovie(details: UnifiedDetails): Boolean = loadKind(details) == LoadKind.Movie

    /** Parent id for grouped episode storage (history/downloads). */
    fun parentId(details: UnifiedDetails): Int = ContentIds.parentId(
        details.loadKind, animeTvParentId(details.content), seriesId(details.content)
    )

    /** Ids to read My List state from. */
    fun myListIds(details: UnifiedDetails): List<Int> = ContentIds.myListReadIds(
        details.loadKind, animeTvParentId(details.content), seriesId(details.content)
    )

    /**
     * Write the download header under the given series id so playback
     * persistence can be found. Skipped when url or apiName is blank.
     */
    fun ensureResumeHeader(
        seriesId: Int,
        apiName: String,
        url: String,
        name: String,
        poster: String?,
        type: TvType = TvType.Anime
    ) {
        // Without a url or apiName the header could not be reopened, so nothing is written.
        if (url.isBlank() || apiName.isBlank()) return
        val folder = seriesId.toString()
        CloudStreamApp.setKey(
            DOWNLOAD_HEADER_CACHE, folder,
            DownloadObjects.DownloadHeaderCached(
                apiName, url, type, name, poster,
                System.currentTimeMillis(), seriesId
            )
        )
    }

    /** Canonical episode id from series id, episode, season and dub status. */
    fun episodeId(
        seriesId: Int,
        episode: Int,
        season: Int?,
        dubStatusId: Int = DubStatus.Subbed.id
    ): Int = ContentIds.animeEpisodeId(seriesId, episode, season, dubStatusId)

    /**
     * Canonical identity of a concrete episode row: the episode's own
     * number/season win; provider-ref data only fills gaps.
     */
    fun episodeId(
        seriesId: Int,
        episode: UnifiedEpisode,
        kind: LoadKind = LoadKind.Anime
    ): Int {
        val ref = playbackRef(episode)
        // The episode's own number wins, then the ref's number, and 1 when neither is set.
        val number = episode.number ?: ref?.episode ?: 1
        val season = episode.season ?: ref?.season
        // Dub status comes only from the ref. A missing ref or field means subbed.
        val dub = ref?.dubStatusId ?: DubStatus.Subbed.id
        return ContentIds.episodeId(kind, seriesId, number, season, dub)
    }

    fun episodeId(details: UnifiedDetails, episode: UnifiedEpisode): Int =
        episodeId(seriesId(details.content), episode, loadKind(details))

    /**
     * Legacy episode id for read-fallback, or null when no provider ref or
     * episode number is available.
     */
    fun legacyEpisodeId(episode: UnifiedEpisode): Int? {
        val ref = playbackRef(episode) ?: return null
        val number = episode.number ?: ref.episode ?: return null
        return ContentIds.legacyEpisodeId(ref.providerName, ref.data, number)
    }

    /**
     * Resume-position read with legacy fallback. When only the legacy id holds
     * a position it is copied forward to the canonical id.
     */
    fun viewPos(
        canonicalEpisodeId: Int,
        legacyEpisodeId: Int?
    ): DataStoreHelper.PosDur? {
        DataStoreHelper.getViewPos(canonicalEpisodeId)?.let { return it }
        // Equal ids would just reread the slot that already missed.
        if (legacyEpisodeId == null || legacyEpisodeId == canonicalEpisodeId) {
            return null
        }
        val legacy = DataStoreHelper.getViewPos(legacyEpisodeId) ?: return null
        // The position is copied to the canonical id and then read back. If the copy did not land,
        // the legacy value is still returned.
        DataStoreHelper.copyViewPos(legacyEpisodeId, canonicalEpisodeId)
        return DataStoreHelper.getViewPos(canonicalEpisodeId) ?: legacy
    }

    /**
     * The ref used to derive episode identity: the first ref with playback
     * capability, else its first ref, else null.
     */
    private fun playbackRef(episode: UnifiedEpisode): ProviderEpisodeRef? =
        episode.providers.firstOrNull { ProviderCapability.PLAYBACK in it.capabilities }
            ?: episode.providers.firstOrNull()
}
