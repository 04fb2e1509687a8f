package com.elvarex.cloudstream3.contentlayer

import android.app.Activity
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.contentlayer.adapter.MainApiContentProvider
import com.elvarex.cloudstream3.contentlayer.registry.ContentProviderRegistry
import com.elvarex.cloudstream3.ui.animetv.AnimeTvRepoBootstrap
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import stubs.StubServer

/**
 * The providers as the app registers them, against the stand-ins: the built-in sources put into
 * APIHolder at app start plus the extensions its first run installs from the repository stand-in
 * (AnimeTvRepoBootstrap), each wrapped for the registry.
 */
object StandInProviders {
    fun registry(): ContentProviderRegistry = runBlocking {
        StubServer.start()
        // An earlier test's run ends first; then this app's own run.
        while (AnimeTvRepoBootstrap.status.value == AnimeTvRepoBootstrap.Status.RUNNING) delay(50)
        AnimeTvRepoBootstrap.runIfNeeded(Robolectric.buildActivity(Activity::class.java).get())
        while (AnimeTvRepoBootstrap.status.value == AnimeTvRepoBootstrap.Status.RUNNING) delay(50)
        val apis = APIHolder.apis.withLock { APIHolder.apis.toList() }
        ContentProviderRegistry().apply { apis.forEach { register(MainApiContentProvider(it)) } }
    }
}
