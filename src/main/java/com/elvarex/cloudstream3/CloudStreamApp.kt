package com.elvarex.cloudstream3

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.sources.common.WolfBuiltInSources
import com.elvarex.cloudstream3.ui.animetv.AnimeTvHomeViewModel
import com.elvarex.cloudstream3.ui.wolf.WolfRetiredSources
import com.elvarex.cloudstream3.utils.Coroutines.ioSafe
import com.elvarex.cloudstream3.utils.DataStore.getKey
import com.elvarex.cloudstream3.utils.DataStore.getKeys
import com.elvarex.cloudstream3.utils.DataStore.removeKey
import com.elvarex.cloudstream3.utils.DataStore.setKey
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The Application: holds the app context and the key store on top of it. */
class CloudStreamApp : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        WolfRetiredSources.cleanUp(this)
        // The provider list and the event are process-wide: a second Application in the same
        // process (as each Robolectric test builds) must not add them again.
        if (!joined.compareAndSet(false, true)) return
        APIHolder.apis.withLock { APIHolder.apis.addAll(WolfBuiltInSources.create()) }
        MainActivity.afterPluginsLoadedEvent += {
            ioSafe {
                ContentLayerBootstrap.syncFromCloudStream("afterPluginsLoaded")
                // Home, if it waits for the plugins' sources, loads again (its view model is the launcher's).
                withContext(Dispatchers.Main) {
                    (CommonActivity.activity as? MainActivity)
                        ?.let { ViewModelProvider(it)[AnimeTvHomeViewModel::class.java].loadIfWaitingForProviders() }
                }
            }
        }
    }

    companion object {
        private val joined = AtomicBoolean()

        var context: Context? = null
            private set

        fun <T> setKey(path: String, value: T) {
            context?.setKey(path, value)
        }

        fun <T> setKey(folder: String, path: String, value: T) {
            context?.setKey(folder, path, value)
        }

        inline fun <reified T : Any> getKey(path: String): T? = context?.getKey<T>(path)

        inline fun <reified T : Any> getKey(folder: String, path: String): T? = context?.getKey<T>(folder, path)

        fun getKeys(folder: String): List<String>? = context?.getKeys(folder)

        fun removeKey(folder: String, path: String) {
            context?.removeKey(folder, path)
        }
    }
}
