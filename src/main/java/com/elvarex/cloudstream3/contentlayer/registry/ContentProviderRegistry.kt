/*
 * Holds content providers by id alongside a per-id enabled flag, and guards both maps with one
 * coroutine Mutex. register and unregister also refresh a volatile list copy, so resetHealthNow
 * can read providers without the lock. The query methods take the lock on their own.
 */
package com.elvarex.cloudstream3.contentlayer.registry

import com.elvarex.api.Log
import com.elvarex.cloudstream3.contentlayer.ContentProvider
import com.elvarex.cloudstream3.contentlayer.ProviderCapability
import com.elvarex.cloudstream3.contentlayer.ProviderHealth
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Dynamic registry for Content Layer providers.
 */
class ContentProviderRegistry {
    companion object {
        private const val TAG = "ContentLayer.Registry"
        val shared = ContentProviderRegistry()
    }

    private val mutex = Mutex()
    /**
     * Linked maps keep registration order; re-registering an id replaces the provider but keeps
     * its original position.
     */
    private val providers = linkedMapOf<String, ContentProvider>()
    private val enabled = linkedMapOf<String, Boolean>()

    /**
     * Holds every registered provider, disabled ones included, and is replaced as a whole after
     * each change rather than mutated.
     */
    @Volatile private var snapshot: List<ContentProvider> = emptyList()

    suspend fun register(provider: ContentProvider, enable: Boolean = true) = mutex.withLock {
        providers[provider.providerId] = provider
        enabled[provider.providerId] = enable
        snapshot = providers.values.toList()
        Log.i(TAG, "Registered provider id=${provider.providerId} name=${provider.displayName} caps=${provider.capabilities.joinToString()} enabled=$enable")
    }

    suspend fun unregister(providerId: String) = mutex.withLock {
        providers.remove(providerId)
        enabled.remove(providerId)
        snapshot = providers.values.toList()
        Log.i(TAG, "Unregistered provider id=$providerId")
    }

    /** Resets the health of every registered provider without taking the lock. */
    fun resetHealthNow() {
        snapshot.forEach { provider ->
            provider.resetHealth()
        }
    }

    suspend fun setEnabled(providerId: String, value: Boolean) = mutex.withLock {
        // Unknown ids are ignored, so no flag exists without a matching provider.
        if (providers.containsKey(providerId)) {
            enabled[providerId] = value
            Log.i(TAG, "Provider id=$providerId enabled=$value")
        }
    }

    suspend fun all(): List<ContentProvider> = mutex.withLock { providers.values.toList() }

    suspend fun enabledProviders(): List<ContentProvider> = mutex.withLock {
        // Both the registry flag and the provider's own isEnabled must be true; a missing flag
        // counts as disabled.
        providers.values.filter { enabled[it.providerId] == true && it.isEnabled }
    }

    suspend fun withCapability(capability: ProviderCapability): List<ContentProvider> {
        // Filters outside the lock, because enabledProviders acquires the Mutex itself and Mutex
        // is not reentrant.
        return enabledProviders().filter { capability in it.capabilities }
    }

    suspend fun get(providerId: String): ContentProvider? = mutex.withLock { providers[providerId] }

    suspend fun healthSnapshot(): List<ProviderHealth> = enabledProviders().map { it.health() }
}
