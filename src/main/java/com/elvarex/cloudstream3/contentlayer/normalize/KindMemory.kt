package com.elvarex.cloudstream3.contentlayer.normalize

import com.elvarex.cloudstream3.contentlayer.MediaKind

/**
 * In-memory record of the media kind seen for each URL, keyed by [keyOf].
 * A URL that was never remembered resolves to `null`.
 */
internal object KindMemory {

    /** Oldest entries are evicted first once the map grows past this size. */
    private const val MAX_ENTRIES = 20_000

    private val kinds = LinkedHashMap<String, MediaKind>()
    private var dirty = false

    fun remember(url: String, kind: MediaKind) {
        val key = keyOf(url) ?: return
        synchronized(kinds) {
            if (kinds[key] == kind) return
            // Re-insert at the tail so the changed entry is evicted last.
            kinds.remove(key)
            kinds[key] = kind
            dirty = true
            while (kinds.size > MAX_ENTRIES) kinds.remove(kinds.keys.iterator().next())
        }
    }

    fun kindOf(url: String): MediaKind? {
        val key = keyOf(url) ?: return null
        synchronized(kinds) { return kinds[key] }
    }

    /** A copy of the map to persist, or null when nothing changed since the last export. */
    fun exportIfDirty(): Map<String, MediaKind>? {
        synchronized(kinds) {
            if (!dirty) return null
            dirty = false
            return LinkedHashMap(kinds)
        }
    }

    /**
     * Loads persisted entries. Entries already in memory stay the newest;
     * persisted ones are evicted first at the cap.
     */
    fun restore(entries: Map<String, MediaKind>) {
        synchronized(kinds) {
            val runtimeEntries = LinkedHashMap(kinds)
            kinds.clear()
            entries.entries.toList().takeLast(MAX_ENTRIES).forEach { (key, kind) -> kinds[key] = kind }
            runtimeEntries.forEach { (key, kind) ->
                kinds.remove(key)
                kinds[key] = kind
            }
            while (kinds.size > MAX_ENTRIES) kinds.remove(kinds.keys.iterator().next())
        }
    }

    fun clear() {
        synchronized(kinds) {
            kinds.clear()
            dirty = false
        }
    }

    /**
     * Lower-cased path and query of [url], without scheme, host and fragment;
     * null when both path and query are blank.
     */
    internal fun keyOf(url: String): String? {
        val authority = url.substringBefore('#').substringAfter("://", "").substringAfter('/', "")
        val path = authority.substringBefore('?').trimEnd('/')
        val query = authority.substringAfter('?', "")
        if (path.isBlank() && query.isBlank()) return null
        return (if (query.isNotBlank()) "$path?$query" else path).lowercase()
    }
}
