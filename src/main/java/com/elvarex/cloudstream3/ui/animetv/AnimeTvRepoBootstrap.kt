/*
 * Installs extensions from one fixed repository. A one-time first-launch step adds the repository
 * and its listed plugins, and every later call tops up a mandatory set of sources. runIfNeeded is
 * the entry point: it reads the default SharedPreferences and returns READY early when nothing is
 * missing. Otherwise it runs install and then installSourceSet on an IO coroutine, and an
 * AtomicBoolean keeps it to one run at a time. Progress goes out through the status StateFlow,
 * which ends at READY or FAILED. Preferences record whether the first-launch step finished and
 * which sources were installed here.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.plugins.PluginManager
import com.elvarex.cloudstream3.plugins.RepositoryManager
import com.elvarex.cloudstream3.ui.settings.extensions.RepositoryData
import com.elvarex.cloudstream3.utils.Coroutines.ioSafe
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Installs the extensions in [PLUGIN_INTERNAL_NAMES] from [REPOSITORY_URL] on first launch
 * and installs missing members of the mandatory source set ([SOURCE_SET_INTERNAL_NAMES])
 * on every launch.
 */
object AnimeTvRepoBootstrap {

    /** The repository the extensions are installed from. */
    const val REPOSITORY_URL =
        "https://raw.repo.example/extensions/refs/heads/main/repo.json"

    private const val PREF_DONE = "animetv_repo_bootstrap_done"
    /**
     * Stores a string set of internal names that were downloaded successfully here. missingSources
     * subtracts this set, so a recorded source the user later removes is not installed again.
     */
    private const val PREF_INSTALLED_BY_WOLF = "wolf_source_set_installed"
    private const val TAG = "AnimeTvRepoBootstrap"

    /** Plugins from this repository that are installed on first launch. */
    private val PLUGIN_INTERNAL_NAMES = setOf("Anime4up")

    /**
     * The MANDATORY source set: members that are neither installed nor were installed here
     * before get installed on every launch.
     */
    val SOURCE_SET_INTERNAL_NAMES = setOf(
        "Akwam",
        "Aflaam",
        "CimaClub",
        "Shahidwbas",
        "Aia2tv 2",
    )

    /** Missing mandatory sources: required minus installed minus already-installed-by-us. */
    fun missingSources(installed: Set<String>, installedByWolf: Set<String>): Set<String> =
        SOURCE_SET_INTERNAL_NAMES - installed - installedByWolf

    /**
     * Two URLs count as the same repository when their normalized forms are equal, so a user-added
     * entry that differs in scheme, case, a www prefix, a trailing slash or the branch path form
     * still matches.
     */
    fun isWolfRepository(url: String): Boolean =
        normalizeRepoUrl(url) == normalizeRepoUrl(REPOSITORY_URL)

    private fun normalizeRepoUrl(url: String): String =
        url.trim()
            .lowercase(Locale.ROOT)
            .substringAfter("://")
            .removePrefix("www.")
            .replace("/refs/heads/", "/")
            .trimEnd('/')

    /**
     * Joins online and local plugins by internal name; a name found in both collapses into one
     * entry of the set.
     */
    private fun installedNames(): Set<String> =
        (PluginManager.getPluginsOnline() + PluginManager.getPluginsLocal())
            .map { it.internalName }
            .toSet()

    /**
     * A set that was never stored reads as empty, so before any recorded install every mandatory
     * source counts as missing unless it is already installed.
     */
    private fun installedByWolf(prefs: android.content.SharedPreferences): Set<String> =
        prefs.getStringSet(PREF_INSTALLED_BY_WOLF, null) ?: emptySet()

    /**
     * IDLE until the first call, RUNNING while the coroutine works, then READY or FAILED.
     */
    enum class Status { IDLE, RUNNING, READY, FAILED }

    private val _status = MutableStateFlow(Status.IDLE)

    /** Observable bootstrap state. */
    val status: StateFlow<Status> = _status

    private val running = AtomicBoolean(false)

    /** On an IO thread, before a catalog loads: the installed online plugins' sources are loaded. */
    fun ensureSetupOnIo(context: Context) = PluginManager.loadAllOnlinePlugins(context)

    /**
     * Starts the mandatory-source-set maintenance on a background thread; safe to call on
     * every app start. First launch additionally installs the repository; every launch
     * installs missing mandatory sources.
     */
    fun runIfNeeded(activity: Activity) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // The early return needs both a finished first-launch step and an empty missing set, and
        // it sets READY without starting a coroutine.
        val repositoryBootstrapped = prefs.getBoolean(PREF_DONE, false)
        val firstRun = !repositoryBootstrapped
        if (repositoryBootstrapped &&
            missingSources(installedNames(), installedByWolf(prefs)).isEmpty()
        ) {
            _status.value = Status.READY
            return
        }
        // A call made while a run is active returns here without touching status.
        if (!running.compareAndSet(false, true)) return
        _status.value = Status.RUNNING
        ioSafe {
            var ok = false
            try {
                if (firstRun) {
                    // Never add the REPOSITORY itself when the user already configured
                    // repositories — bootstrapping is a one-time convenience, not a
                    // re-seeder. The source set is installed regardless.
                    val userHasRepos =
                        com.elvarex.cloudstream3.plugins.RepositoryManager.getRepositories().isNotEmpty()
                    if (userHasRepos) {
                        Log.i(TAG, "Repositories already configured, skipping")
                        prefs.edit { putBoolean(PREF_DONE, true) }
                    } else {
                        // A failed first-launch install leaves the coroutine before
                        // installSourceSet and before PREF_DONE is written. ok stays false, so
                        // status becomes FAILED and the next call repeats the first-launch step.
                        if (!install(activity)) return@ioSafe
                        prefs.edit { putBoolean(PREF_DONE, true) }
                    }
                }
                ok = installSourceSet(activity, prefs)
            } catch (t: Throwable) {
                logError(t)
            } finally {
                // Runs on an exception and on the early return as well, so status always leaves
                // RUNNING and running is cleared.
                _status.value = if (ok) Status.READY else Status.FAILED
                running.set(false)
            }
        }
    }

    /**
     * Installs every missing member of the mandatory source set. Reuses our repository
     * entry when present and adds it otherwise.
     */
    private suspend fun installSourceSet(activity: Activity, prefs: android.content.SharedPreferences): Boolean {
        // Computed again rather than reused from runIfNeeded, because install may have just added
        // plugins.
        val missing = missingSources(installedNames(), installedByWolf(prefs))
        if (missing.isEmpty()) return true

        val wolfRepo = com.elvarex.cloudstream3.plugins.RepositoryManager.getRepositories()
            .firstOrNull { isWolfRepository(it.url) }
        // Reuses an existing entry for this repository, matched by normalized URL, so downloads
        // are tied to its stored URL. Otherwise it parses the remote repository and builds an
        // entry pointing at REPOSITORY_URL.
        val repository = wolfRepo ?: RepositoryManager.parseRepository(REPOSITORY_URL)?.let { data ->
            com.elvarex.cloudstream3.ui.settings.extensions.RepositoryData(
                data.iconUrl, data.name, REPOSITORY_URL
            )
        }
        if (repository == null) {
            Log.w(TAG, "Source set: repository unavailable, will retry")
            return false
        }

        val plugins = RepositoryManager.getRepoPlugins(repository).orEmpty()
        if (plugins.isEmpty()) {
            Log.w(TAG, "Source set: plugin list unavailable, will retry")
            return false
        }

        // distinctBy keeps the first listing for each name, so a name listed twice is downloaded
        // only once.
        val matching = plugins
            .filter { it.plugin.internalName in missing }
            .distinctBy { it.plugin.internalName }
        // Names the repository does not offer are only logged and do not affect the return value.
        // They stay missing, so later calls try them again.
        val unfulfilled = missing - matching.map { it.plugin.internalName }.toSet()
        if (unfulfilled.isNotEmpty()) Log.w(TAG, "Source set: not offered by repository: $unfulfilled")
        var installed = 0
        for (entry in matching) {
            val p = entry.plugin
            val ok = PluginManager.downloadPlugin(
                activity,
                p.url,
                p.fileHash,
                p.internalName,
                repository.url,
                p.status != 0
            )
            Log.i(TAG, "Source set extension ${p.internalName} v${p.version} installed=$ok")
            if (ok) {
                installed++
                // Record which sources were installed here.
                prefs.edit {
                    // Adds the name to the stored set after each success, so names from a partial
                    // run are still recorded.
                    putStringSet(PREF_INSTALLED_BY_WOLF, installedByWolf(prefs) + p.internalName)
                }
            }
        }
        // The repository entry is added only when at least one download succeeded and no matching
        // entry existed before.
        if (installed > 0) {
            if (wolfRepo == null) {
                com.elvarex.cloudstream3.plugins.RepositoryManager.addRepository(repository)
            }
            MainActivity.afterPluginsLoadedEvent.invoke(false)
        }
        Log.i(TAG, "Source set: installed=$installed of ${matching.size}, " +
            "repository reused=${wolfRepo != null}")
        // Example: with 3 matching plugins and 2 downloads succeeding this returns false and
        // status becomes FAILED. The 2 recorded names are no longer missing on the next call.
        return installed == matching.size
    }

    /**
     * Returns false when the repository cannot be parsed, when it offers none of
     * PLUGIN_INTERNAL_NAMES, or when every download fails. The repository entry is added only
     * after a successful download.
     */
    private suspend fun install(activity: Activity): Boolean {
        Log.i(TAG, "Adding repository $REPOSITORY_URL")
        val repository = RepositoryManager.parseRepository(REPOSITORY_URL) ?: run {
            Log.w(TAG, "Repository unavailable, will retry on next launch")
            return false
        }
        val data = RepositoryData(repository.iconUrl, repository.name, REPOSITORY_URL)

        val matching = (RepositoryManager.getRepoPlugins(data)
            ?.filter { it.plugin.internalName in PLUGIN_INTERNAL_NAMES })
            .orEmpty()
        if (matching.isEmpty()) {
            Log.w(TAG, "No matching extensions found, will retry on next launch")
            return false
        }

        var installed = 0
        for (entry in matching) {
            val p = entry.plugin
            val ok = PluginManager.downloadPlugin(
                activity,
                p.url,
                p.fileHash,
                p.internalName,
                data.url,
                p.status != 0
            )
            Log.i(TAG, "Extension ${p.internalName} v${p.version} installed=$ok")
            if (ok) installed++
        }
        // Unlike installSourceSet, partial success counts as done here: one success out of several
        // returns true.
        if (installed == 0) return false

        RepositoryManager.addRepository(data)
        MainActivity.afterPluginsLoadedEvent.invoke(false)
        Log.i(TAG, "Bootstrap complete: repository='${repository.name}' extensions=$installed")
        return true
    }
}
