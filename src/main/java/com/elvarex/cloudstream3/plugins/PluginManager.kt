package com.elvarex.cloudstream3.plugins

import android.app.Activity
import android.content.Context
import com.elvarex.api.Log
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.mapper
import com.elvarex.cloudstream3.mvvm.logError
import com.fasterxml.jackson.module.kotlin.readValue
import dalvik.system.PathClassLoader
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile

/** What a plugin file says about itself (manifest.json in the file): its version and the provider class it holds. */
data class PluginManifest(
    val version: Int = 0,
    val providerClassName: String? = null,
)

/**
 * An installed plugin: its file and, for one from a repository, where it came from and what its manifest named;
 * [enabled] is false for one downloaded without loading (its repository marks it down, status 0).
 */
data class PluginData(
    val internalName: String,
    val filePath: String,
    val version: Int,
    val repositoryUrl: String? = null,
    val providerClassName: String? = null,
    val enabled: Boolean = true,
)

/**
 * The installed plugins. Online ones are downloaded from a repository into the app's plugin folder and
 * recorded in the key store; local ones are the files the user put in the local plugin folder. A plugin is
 * loaded by giving its file to Android's class loader and adding the provider class its manifest names to
 * [APIHolder.apis].
 */
object PluginManager {
    private const val TAG = "PluginManager"
    private const val PLUGINS_KEY = "plugins_online"
    private const val ONLINE_PLUGINS_FOLDER = "online_plugins"
    private const val LOCAL_PLUGINS_FOLDER = "plugins"
    private const val MANIFEST = "manifest.json"

    /** True once the recorded online plugins were loaded in this process. */
    @Volatile
    var loadedOnlinePlugins = false
        private set

    private val loadedFiles = mutableSetOf<String>()

    fun getPluginsOnline(): Array<PluginData> =
        CloudStreamApp.getKey<Array<PluginData>>(PLUGINS_KEY) ?: emptyArray()

    fun getPluginsLocal(): Array<PluginData> {
        val folder = CloudStreamApp.context?.getExternalFilesDir(LOCAL_PLUGINS_FOLDER) ?: return emptyArray()
        return folder.listFiles { file -> file.isFile }.orEmpty()
            .map { PluginData(it.nameWithoutExtension, it.absolutePath, 0) }
            .toTypedArray()
    }

    /**
     * Downloads the plugin at [pluginUrl] into the plugin folder, checks it against [fileHash] (SHA-256) when one
     * is given, reads its manifest and records it; with [loadPlugin] its provider is loaded too. True when the
     * plugin is downloaded and recorded.
     */
    suspend fun downloadPlugin(
        activity: Activity,
        pluginUrl: String,
        fileHash: String?,
        internalName: String,
        repositoryUrl: String,
        loadPlugin: Boolean,
    ): Boolean = try {
        val response = app.get(pluginUrl)
        val bytes = response.okhttpResponse.body.bytes()
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (!response.isSuccessful || (fileHash != null && !fileHash.equals(hash, ignoreCase = true))) {
            Log.w(TAG, "Plugin $internalName: download failed or hash mismatch (${response.code})")
            false
        } else {
            val file = File(File(activity.filesDir, ONLINE_PLUGINS_FOLDER), "$internalName.zip")
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            val manifest = ZipFile(file).use { zip ->
                zip.getEntry(MANIFEST)?.let { mapper.readValue<PluginManifest>(zip.getInputStream(it)) }
            }
            val data = PluginData(
                internalName, file.absolutePath, manifest?.version ?: 0, repositoryUrl,
                manifest?.providerClassName, loadPlugin,
            )
            CloudStreamApp.setKey(PLUGINS_KEY, getPluginsOnline().filter { it.filePath != data.filePath } + data)
            if (loadPlugin) synchronized(loadedFiles) {
                if (loadedFiles.remove(data.filePath)) {
                    APIHolder.apis.withLock { APIHolder.apis.removeAll { it.sourcePlugin == data.filePath } }
                }
                load(activity, data)
            }
            true
        }
    } catch (t: Throwable) {
        logError(t)
        false
    }

    /** Loads every recorded online plugin not loaded yet, but those downloaded without loading. */
    fun loadAllOnlinePlugins(context: Context) {
        getPluginsOnline().filter { it.enabled }.forEach { load(context, it) }
        loadedOnlinePlugins = true
    }

    /** Android's class loader reads the plugin's dex; the provider class its manifest names joins APIHolder. */
    private fun load(context: Context, data: PluginData) {
        val className = data.providerClassName ?: return
        synchronized(loadedFiles) {
            if (data.filePath in loadedFiles) return
            try {
                val loader = PathClassLoader(data.filePath, context.classLoader)
                val api = loader.loadClass(className).getDeclaredConstructor().newInstance() as MainAPI
                api.sourcePlugin = data.filePath
                APIHolder.apis.withLock { APIHolder.apis.add(api) }
                loadedFiles += data.filePath
            } catch (t: Throwable) {
                Log.w(TAG, "Plugin ${data.internalName}: provider $className not loaded: $t")
            }
        }
    }
}
