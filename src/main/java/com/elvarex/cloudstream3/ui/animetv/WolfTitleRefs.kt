/*
 * Keeps, for each provider page URL, the set of provider pages known to belong to one title, so a
 * title found on one provider can gain pages from others. remember writes one entry under a hashed
 * key for every URL in the merged set. restore reads that entry back by any of those URLs.
 * withKnownSources and withKnownUrls build on restore.
 */
package com.elvarex.cloudstream3.ui.animetv

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference
import com.elvarex.api.Log
import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.model.NormalizedTitles
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.json
import com.elvarex.cloudstream3.mapper
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.utils.DataStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

object WolfTitleRefs {
    private const val FOLDER = "wolf_title_refs"
    private const val TAG = "WOLF.TitleRefs"
    /**
     * Holds the signatures already written in this process, so repeated remember calls skip the
     * disk write.
     */
    private val written = ConcurrentHashMap.newKeySet<String>()

    fun remember(content: UnifiedContent) {
        val refs = content.providers.filter { it.url.isNotBlank() }
        if (refs.isEmpty()) return
        // The signature covers the id and each non-blank ref in list order, so a reordered or
        // changed ref list counts as new.
        val signature = content.id + "|" + refs.joinToString(",") { "${it.providerId}@${it.url}" }
        if (!written.add(signature)) return

        // A stored entry is merged in only when it has the same id, so refs of another title that
        // shares a URL are not pulled in.
        val existing = refs.firstNotNullOfOrNull { restore(it.url) }?.takeIf { stored -> stored.id == content.id }
        val mergedRefs = (refs + (existing?.providers ?: emptyList()))
            .distinctBy { "${it.providerId}@${it.url}" }
        // A title with one distinct providerId@url pair links nothing and is not stored; two refs
        // with the same pair collapse to one.
        if (mergedRefs.size < 2) return

        try {
            val stored = Stored(
                id = content.id,
                mediaKind = content.mediaKind.name,
                display = content.titles.display,
                english = content.titles.english,
                romaji = content.titles.romaji,
                arabic = content.titles.arabic,
                posterUrl = content.posterUrl,
                year = content.year,
                mediaTypeLabel = content.mediaTypeLabel,
                providers = mergedRefs.map {
                    AnimeTvContentCache.DiskProviderRef(it.providerId, it.providerName, it.url, it.nativeId, it.season)
                }
            )
            // Every provider URL of the title points to the same stored entry.
            mergedRefs.forEach { ref -> CloudStreamApp.setKey(FOLDER, key(ref.url), stored) }
        } catch (t: Throwable) {
            // Dropping the signature lets the next remember call for the same refs try the write
            // again.
            written.remove(signature)
            Log.w(TAG, "Failed to store title refs: ${t.message}")
        }
    }

    fun withKnownSources(content: UnifiedContent): UnifiedContent {
        val stored = content.providers
            .firstNotNullOfOrNull { ref ->
                restore(ref.url)?.takeIf { candidate ->
                    candidate.id == content.id ||
                        containsSeries(candidate, content) ||
                        containsFilm(candidate, content)
                }
            }
            ?: return content
        // A stored entry with another id, matched by the series or film check, replaces the given
        // content as a whole.
        if (stored.id != content.id) return stored
        val merged = (content.providers + stored.providers).distinctBy { "${it.providerId}@${it.url}" }
        // The original instance is kept when the stored refs add no new providerId@url pair.
        return if (merged.size == content.providers.size) content else content.copy(providers = merged)
    }

    /**
     * Passes both kinds and their providerId/URL pairs to AnimeTvStoredFilm, leaving out blank
     * URLs of the given content.
     */
    private fun containsSeries(stored: UnifiedContent, content: UnifiedContent): Boolean =
        AnimeTvStoredFilm.sameEpisodicTitle(
            storedKind = stored.mediaKind,
            storedPages = stored.providers.map { it.providerId to it.url },
            kind = content.mediaKind,
            pages = content.providers.filter { it.url.isNotBlank() }.map { it.providerId to it.url }
        )

    /**
     * Same inputs as containsSeries, plus both years, for the film check.
     */
    private fun containsFilm(stored: UnifiedContent, content: UnifiedContent): Boolean =
        AnimeTvStoredFilm.sameFilm(
            storedKind = stored.mediaKind,
            storedYear = stored.year,
            storedPages = stored.providers.map { it.providerId to it.url },
            kind = content.mediaKind,
            year = content.year,
            pages = content.providers.filter { it.url.isNotBlank() }.map { it.providerId to it.url }
        )

    /**
     * Keys are 32-bit hashes, so two URLs can share one, and an entry is accepted only if its
     * provider list holds this exact URL. An unknown mediaKind name falls back to MediaKind.Anime.
     */
    fun restore(url: String?): UnifiedContent? {
        if (url.isNullOrBlank()) return null
        return runCatching {
            // Without an app context there are no preferences to read, so the result is null.
            val context = CloudStreamApp.context ?: return@runCatching null
            with(DataStore) {
                context.getSharedPrefs()
                    .getString(getFolderName(FOLDER, key(url)), null)
            }?.let {
                (try {
                    json.decodeFromString(Stored.serializer(), it)
                } catch (e: SerializationException) {
                    logError(e)
                    null
                } catch (t: Throwable) {
                    null
                }) ?: mapper.readValue(it, object : TypeReference<Stored>() {})
            }
        }.getOrNull()?.takeIf { stored -> stored.providers.any { it.url == url } }?.let { stored ->
            UnifiedContent(
                id = stored.id,
                mediaKind = runCatching { MediaKind.valueOf(stored.mediaKind) }.getOrDefault(MediaKind.Anime),
                titles = NormalizedTitles(stored.english, stored.romaji, stored.arabic, stored.display, stored.display),
                posterUrl = stored.posterUrl,
                year = stored.year,
                mediaTypeLabel = stored.mediaTypeLabel,
                providers = stored.providers.map {
                    ProviderContentRef(it.providerId, it.providerName, it.url, it.nativeId, season = it.season)
                }
            )
        }
    }

    fun withKnownUrls(urls: Collection<String>): Set<String> {
        val result = urls.filter { it.isNotBlank() }
        // Each URL with a stored entry adds every provider URL of that entry, and the set removes
        // duplicates.
        val discovered = result.flatMap { restore(it)?.providers?.map(ProviderContentRef::url).orEmpty() }
        return (result + discovered).filter { it.isNotBlank() }.toSet()
    }

    /**
     * Hex of the unsigned String hash. For example, "a" hashes to 97 and gives the key "61".
     */
    private fun key(url: String) = url.hashCode().toUInt().toString(16)

    /**
     * Disk form of a title, annotated for both kotlinx serialization and Jackson so restore can
     * decode with either.
     */
    @Serializable
    data class Stored(
        @JsonProperty("id") val id: String,
        @JsonProperty("mediaKind") val mediaKind: String,
        @JsonProperty("display") val display: String,
        @JsonProperty("english") val english: String? = null,
        @JsonProperty("romaji") val romaji: String? = null,
        @JsonProperty("arabic") val arabic: String? = null,
        @JsonProperty("posterUrl") val posterUrl: String? = null,
        @JsonProperty("year") val year: Int? = null,
        @JsonProperty("mediaTypeLabel") val mediaTypeLabel: String? = null,
        @JsonProperty("providers") val providers: List<AnimeTvContentCache.DiskProviderRef>
    )
}
