package com.elvarex.cloudstream3.contentlayer.metadata

import com.elvarex.cloudstream3.contentlayer.model.ContentMetadata
import com.elvarex.cloudstream3.contentlayer.model.ProviderSection
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Metadata learned per provider page (page facts, the sections a title was listed under),
 * kept in memory and persisted as JSON by the caller, like [ProviderDomainMemory].
 */
object MetadataStore {
    /** Oldest pages are evicted first past this size. */
    private const val MAX_ENTRIES = 20_000

    private val entries = LinkedHashMap<String, ContentMetadata>()
    private var dirty = false
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = MapSerializer(String.serializer(), ContentMetadata.serializer())

    private fun key(providerId: String, url: String) = "$providerId|$url"

    fun get(providerId: String, url: String): ContentMetadata? = synchronized(entries) { entries[key(providerId, url)] }

    /** Whether the page's facts were read by the current [CmsPageFacts.VERSION]. */
    fun hasPageFacts(providerId: String, url: String): Boolean =
        (get(providerId, url)?.pageFactsVersion ?: 0) >= CmsPageFacts.VERSION

    /** Merges [metadata] into what is known of the page; the new facts win ties. */
    fun remember(providerId: String, url: String, metadata: ContentMetadata) {
        val key = key(providerId, url)
        synchronized(entries) {
            val merged = metadata.mergedWith(entries[key])
            if (entries[key] == merged) return
            entries.remove(key)
            entries[key] = merged
            dirty = true
            while (entries.size > MAX_ENTRIES) entries.remove(entries.keys.iterator().next())
        }
    }

    fun rememberSection(providerId: String, url: String, section: ProviderSection) =
        remember(providerId, url, ContentMetadata(sections = listOf(section)))

    /** The whole store as JSON, or null when nothing changed since the last export. */
    fun exportIfDirty(): String? = synchronized(entries) {
        if (!dirty) return null
        dirty = false
        json.encodeToString(serializer, LinkedHashMap(entries))
    }

    /** Loads a stored export; pages already learned in this run keep their newer metadata. */
    fun restore(serialized: String?) {
        if (serialized.isNullOrBlank()) return
        val stored = json.decodeFromString(serializer, serialized)
        synchronized(entries) {
            stored.forEach { (key, metadata) -> entries.putIfAbsent(key, metadata) }
        }
    }
}
