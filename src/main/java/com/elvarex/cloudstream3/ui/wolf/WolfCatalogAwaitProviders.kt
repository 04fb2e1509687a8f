package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.ContentLayerSyncResult

/** Syncs the content layer from CloudStream. */
private suspend fun awaitProviders(): ContentLayerSyncResult =
    ContentLayerBootstrap.syncFromCloudStream("wolfCatalog")
