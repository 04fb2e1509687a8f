package com.elvarex.cloudstream3.ui.wolf

import com.fasterxml.jackson.annotation.JsonProperty
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef

/**
 * Poster index keyed by the content's URL *within its provider* (see [key]),
 * so two provider pages can never collapse onto one poster.
 *
 * The index remembers *misses* as well as hits: an item without artwork is
 * only probed again once [missRetryMs] has passed since the recorded miss.
 */
class WolfArtworkIndex(
    private val maxEntries: Int = 4000,
    private val missRetryMs: Long = 12 * 60 * 60 * 1000L,
) {
    data class Entry(
        @param:JsonProperty("u") @field:JsonProperty("u") val url: String? = null,
        @param:JsonProperty("t") @field:JsonProperty("t") val atMs: Long = 0L,
    )

    // Access-ordered, so trimming drops the least recently used entries first.
    private val entries = LinkedHashMap<String, Entry>(256, 0.75f, true)

    /** First index-known poster among [refs]; any non-null answer wins. */
    fun posterFor(refs: List<ProviderContentRef>): String? = synchronized(entries) {
        /**
         * In access-order mode a successful get moves the entry to the most-recent end, so
         * lookups, including of misses, protect entries from trimming.
         */
        refs.firstNotNullOfOrNull { entries[key(it)]?.url }
    }

    /**
     * Remember [poster] for [refs] at timestamp [nowMs] and return whether the
     * index actually changed. A blank or null poster changes nothing. With
     * [overwrite] false, only refs that have no poster yet are filled; a
     * known poster is never replaced.
     */
    fun remember(
        refs: List<ProviderContentRef>,
        poster: String?,
        nowMs: Long,
        overwrite: Boolean = true,
    ): Boolean {
        if (poster.isNullOrBlank()) return false
        var changed = false
        synchronized(entries) {
            for (ref in refs) {
                val k = key(ref)
                val currentPoster = entries[k]?.url
                // An equal poster is not rewritten, so its timestamp stays and changed stays
                // false. A miss counts as having no poster, so it is filled even without
                // overwrite.
                if (currentPoster != poster && (overwrite || currentPoster == null)) {
                    entries[k] = Entry(poster, nowMs)
                    changed = true
                }
            }
            trim()
        }
        return changed
    }

    /** Remember that no poster was found for [ref]; a known poster is kept. */
    fun rememberMiss(ref: ProviderContentRef, nowMs: Long) = synchronized(entries) {
        val k = key(ref)
        // An existing miss is rewritten too, which restarts its retry backoff from nowMs.
        if (entries[k]?.url == null) entries[k] = Entry(null, nowMs)
        trim()
    }

    /**
     * True when [refs] is non-empty and every ref still deserves a network
     * probe — no entry yet, or a miss older than the retry backoff.
     */
    fun needsFetch(refs: List<ProviderContentRef>, nowMs: Long): Boolean = synchronized(entries) {
        refs.isNotEmpty() && refs.all { ref ->
            val entry = entries[key(ref)] ?: return@all true
            // With the default 12 h backoff (43,200,000 ms), a miss recorded at 0 becomes due
            // again at nowMs 43,200,000. One ref with a known poster makes the whole list false.
            entry.url == null && nowMs - entry.atMs >= missRetryMs
        }
    }

    /** Snapshot copy of the entries. */
    fun export(): Map<String, Entry> = synchronized(entries) { LinkedHashMap(entries) }

    /** Merge a stored snapshot WITHOUT replacing entries already present. */
    fun restore(stored: Map<String, Entry>) = synchronized(entries) {
        // Absent keys are inserted at the most-recent end, so when the cap is exceeded trim drops
        // older in-memory entries before restored ones.
        for ((k, v) in stored) entries.putIfAbsent(k, v)
        trim()
    }

    val size: Int
        get() = synchronized(entries) { entries.size }

    private fun trim() {
        val iter = entries.entries.iterator()
        // Access order puts the least recently used entries first in iteration, so removing from
        // the front until the size is back to maxEntries evicts those; an index at or under the
        // cap is left untouched.
        while (entries.size > maxEntries && iter.hasNext()) {
            iter.next()
            iter.remove()
        }
    }

    companion object {
        /** `providerId|url-without-fragment`. */
        fun key(ref: ProviderContentRef): String =
            "${ref.providerId}|${ref.url.substringBefore('#')}"

        /**
         * True when the refs carry more than one distinct season, or when any
         * single provider contributes several refs.
         */
        fun spansSeasons(refs: List<ProviderContentRef>): Boolean {
            // Null seasons are ignored. For example, seasons 1, null, 1 give a single distinct
            // value, so the provider check decides.
            if (refs.mapNotNull { it.season }.distinct().size > 1) return true
            return refs
                .groupBy { it.providerId }
                .any { (_, group) -> group.size > 1 }
        }
    }
}
