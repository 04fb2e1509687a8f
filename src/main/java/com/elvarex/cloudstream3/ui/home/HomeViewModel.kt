package com.elvarex.cloudstream3.ui.home

import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.elvarex.cloudstream3.utils.downloader.DownloadObjects

object HomeViewModel {
    /**
     * Continue Watching: each title's last-watched episode, newest first, named by the title's
     * header in the download header cache; an entry without a header is left out. Null without
     * a store. Reads the disk: call off the main thread.
     */
    fun getResumeWatching(): List<DataStoreHelper.ResumeWatchingResult>? {
        val ids = DataStoreHelper.allResumeStateIds ?: return null
        return ids.mapNotNull { DataStoreHelper.getLastWatched(it) }
            .sortedByDescending { it.updateTime }
            .mapNotNull { resume ->
                val header = CloudStreamApp.getKey<DownloadObjects.DownloadHeaderCached>(
                    "download_header_cache", resume.parentId.toString()
                ) ?: return@mapNotNull null
                DataStoreHelper.ResumeWatchingResult(
                    name = header.name,
                    url = header.url,
                    apiName = header.apiName,
                    type = header.type,
                    posterUrl = header.poster,
                    parentId = resume.parentId,
                    id = resume.episodeId,
                    episode = resume.episode,
                    season = resume.season,
                )
            }
    }
}
