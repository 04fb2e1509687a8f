package com.elvarex.cloudstream3

/** The providers the app has: [apis] are in use (built-in and from plugins), [allProviders] all known ones. */
object APIHolder {
    val allProviders = LockedList<MainAPI>()
    val apis = LockedList<MainAPI>()

    /** The provider in use named [apiName], else a known one by that name. */
    fun getApiFromNameNull(apiName: String?): MainAPI? {
        if (apiName == null) return null
        return apis.withLock { apis.firstOrNull { it.name == apiName } }
            ?: allProviders.withLock { allProviders.firstOrNull { it.name == apiName } }
    }

    /** A list read and written while holding its own monitor. */
    class LockedList<T> : ArrayList<T>() {
        fun <R> withLock(block: () -> R): R = synchronized(this) { block() }
    }
}
