/*
 * Outcome of a provider sync: three counts plus the synced and the ignored provider lists, with
 * the ignored list defaulting to empty.
 */
package com.elvarex.cloudstream3.contentlayer

data class ContentLayerSyncResult(
    val cloudStreamApiCount: Int,
    val registeredCount: Int,
    val searchCapableCount: Int,
    val providers: List<SyncedProviderInfo>,
    val ignored: List<SyncedProviderInfo> = emptyList()
)
