package com.elvarex.cloudstream3.contentlayer.ids

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.normalize.SiteTitleCleaner
import com.elvarex.cloudstream3.utils.StringUtils

/** Identity keys and ids of a series derived from its source URL or title. */
object SourceIdentity {

    /** Native-id marker meaning "the identity key follows" (see [seriesIdOf]). */
    private const val NATIVE_PREFIX = "wolf:"

    private val scheme = Regex("^https?://", RegexOption.IGNORE_CASE)

    // The episode suffix, e.g. `-الحلقة-11` / `-حلقة-11`, removed from the identity.
    private val episodeTail = Regex("""[-/](?:ال)?حلق[ةه]-\d+.*$""")

    /**
     * The identity key of a series at its source [url]: the decoded URL (when decoding
     * succeeds) without its fragment and episode suffix, lowercased.
     */
    fun stableUrlKey(url: String): String {
        val target = runCatching { StringUtils.decodeUrl(url) }.getOrDefault(url)
        val cleaned = target.substringBefore('#').trim()
            .replace(scheme, "")
        return episodeTail.replace(cleaned, "").trimEnd('/').lowercase()
    }

    /**
     * Whether [url] (without query and fragment) is treated as opaque, so that [key]
     * identifies the series by its title instead of its URL.
     */
    fun isOpaque(url: String): Boolean {
        val segment = url.substringBefore('#').substringBefore('?').trimEnd('/')
        return segment.endsWith(".php", ignoreCase = true)
    }

    fun key(url: String, kind: MediaKind, displayTitle: String): String =
        if (kind == MediaKind.Movie || !isOpaque(url)) {
            "${stableUrlKey(url)}"
        } else {
            val clean = SiteTitleCleaner.clean(displayTitle)
            "${kind.name}:${clean.arabic ?: clean.latin ?: displayTitle.trim().lowercase()}"
        }

    fun seriesId(url: String, kind: MediaKind, displayTitle: String): Int =
        "wolf|${key(url, kind, displayTitle)}".hashCode()

    // Native id carrying the identity key, so [seriesIdOf] can rebuild the same id.
    fun nativeId(url: String, kind: MediaKind, rawTitle: String): String =
        NATIVE_PREFIX + key(url, kind, rawTitle)

    /**
     * Series id from a prefixed [nativeId] when present, otherwise derived from
     * [url], [kind] and [displayTitle] as in [seriesId].
     */
    fun seriesIdOf(nativeId: String?, url: String, kind: MediaKind, displayTitle: String): Int =
        if (nativeId?.startsWith(NATIVE_PREFIX) == true) "wolf|${nativeId.removePrefix(NATIVE_PREFIX)}".hashCode()
        else seriesId(url, kind, displayTitle)
}
