package com.elvarex.cloudstream3.contentlayer.metadata

import kotlin.text.RegexOption

/**
 * Remembers the current origin of tracked providers whose site moves its domain.
 * Only allowlisted providers' origins are learned, and only strict https origins
 * (no path/query) are accepted.
 */
object ProviderDomainMemory {
    /** providerId → learned current origin (https://host). In-memory. */
    private val learned = HashMap<String, String>()

    private var dirty = false

    /** Strict origin shape: https, host only (no path, query, user-info, or port). */
    private val origin = Regex("^https://[a-z0-9.-]+\\.[a-z]{2,}$", RegexOption.IGNORE_CASE)

    /** Providers whose origins may be learned. */
    fun isTracked(providerId: String): Boolean = providerId in TRACKED

    private val TRACKED = setOf("akwam")

    fun learnedFor(providerId: String): String? = synchronized(learned) { learned[providerId] }

    /**
     * Observe one request's effective host: if [currentUrl] differs from
     * [defaultUrl] and is a strict origin, learn it. Tracked providers only.
     */
    fun observe(providerId: String, defaultUrl: String, currentUrl: String) {
        if (!isTracked(providerId)) return
        val fresh = currentUrl.trimEnd('/')
        val def = defaultUrl.trimEnd('/')
        if (fresh == def || !origin.matches(fresh)) return
        synchronized(learned) {
            if (learned[providerId] == fresh) return
            learned[providerId] = fresh
            dirty = true
        }
    }

    /** Drops the learned origin for [providerId]. */
    fun forget(providerId: String) {
        synchronized(learned) {
            if (learned.remove(providerId) != null) dirty = true
        }
    }

    /** Persist-on-change returns the full map once, then nothing until the next change. */
    fun exportIfDirty(): Map<String, String>? {
        synchronized(learned) {
            if (!dirty) return null
            dirty = false
            return HashMap(learned)
        }
    }

    /** Restore previously persisted memory (rejects non-origins defensively). */
    fun restore(entries: Map<String, String>) {
        synchronized(learned) {
            entries.forEach { (id, url) ->
                if (id in TRACKED && origin.matches(url.trimEnd('/'))) learned.putIfAbsent(id, url.trimEnd('/'))
            }
        }
    }

    /** Clears all learned origins. */
    fun clear() { synchronized(learned) { learned.clear(); dirty = false } }
}
