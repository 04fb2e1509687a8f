package com.elvarex.cloudstream3.wolf.account

import com.fasterxml.jackson.core.type.TypeReference
import com.elvarex.cloudstream3.utils.downloader.DownloadObjects

/** Jackson type used to read a cached download header. */
class WolfSyncResumeHeaderType : TypeReference<DownloadObjects.DownloadHeaderCached>()
