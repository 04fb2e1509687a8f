/*
 * Loads unified details for an item through the shared content-layer details service.
 */
package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

internal suspend fun loadDetails(item: UnifiedContent) = ContentLayerBootstrap.detailsService.load(item)
