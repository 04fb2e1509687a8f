package com.elvarex.cloudstream3.contentlayer

import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.contentlayer.adapter.MainApiContentProvider
import com.elvarex.cloudstream3.contentlayer.registry.ContentProviderRegistry
import kotlinx.coroutines.runBlocking
import stubs.AkwamPlugin
import stubs.StubServer

/**
 * The providers as the app registers them, against the stand-ins: the built-in sources put into
 * APIHolder at app start plus the Akwam extension's stand-in, each wrapped for the registry.
 */
object StandInProviders {
    fun registry(): ContentProviderRegistry = runBlocking {
        StubServer.start()
        val apis = APIHolder.apis.withLock {
            if (APIHolder.apis.none { it.name == "Akwam" }) APIHolder.apis.add(AkwamPlugin())
            APIHolder.apis.toList()
        }
        ContentProviderRegistry().apply { apis.forEach { register(MainApiContentProvider(it)) } }
    }
}
