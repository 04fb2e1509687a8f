package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.ContentLayerSyncResult

/** Syncs the content layer from CloudStream for the anime TV home. */
suspend fun syncAnimeTvHome(): ContentLayerSyncResult =
    ContentLayerBootstrap.syncFromCloudStream("animeTvHome")
