package com.elvarex.cloudstream3.plugins

import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.mapper
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.ui.settings.extensions.RepositoryData
import com.fasterxml.jackson.module.kotlin.readValue

/** A repository's JSON: its name and icon, and the URLs of its plugin lists. */
data class Repository(
    val name: String,
    val iconUrl: String? = null,
    val pluginLists: List<String> = emptyList(),
)

/** A plugin as a repository's plugin list offers it; [status] 0 means it is down. */
data class SitePlugin(
    val internalName: String,
    val url: String,
    val fileHash: String? = null,
    val status: Int = 1,
    val version: Int = 0,
)

/** A plugin as a repository offers it. */
data class RepoPlugin(val plugin: SitePlugin)

/** The user's extension repositories, kept in the key store, and what they offer, read over [app]. */
object RepositoryManager {
    private const val REPOSITORIES_KEY = "repositories"

    fun getRepositories(): Array<RepositoryData> =
        CloudStreamApp.getKey<Array<RepositoryData>>(REPOSITORIES_KEY) ?: emptyArray()

    /** Adds [repo] unless a repository with its URL is already there. */
    fun addRepository(repo: RepositoryData) {
        val current = getRepositories()
        if (current.none { it.url == repo.url }) CloudStreamApp.setKey(REPOSITORIES_KEY, current + repo)
    }

    /** The repository at [url], or null when it does not answer or its answer does not read as one. */
    suspend fun parseRepository(url: String): Repository? = fetch(url)

    /** Every plugin the repository's lists offer (lists that fail are left out); null when the repository fails. */
    suspend fun getRepoPlugins(repo: RepositoryData): List<RepoPlugin>? {
        val repository = parseRepository(repo.url) ?: return null
        return repository.pluginLists.flatMap { list ->
            fetch<List<SitePlugin>>(list).orEmpty().map(::RepoPlugin)
        }
    }

    private suspend inline fun <reified T : Any> fetch(url: String): T? = try {
        val response = app.get(url)
        if (response.isSuccessful) mapper.readValue<T>(response.text) else null
    } catch (t: Throwable) {
        logError(t)
        null
    }
}
