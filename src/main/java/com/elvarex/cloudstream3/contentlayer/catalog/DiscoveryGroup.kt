/*
 * Pairs one discovery kind with the tiles grouped under it.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

data class DiscoveryGroup(
    val kind: DiscoveryKind,
    val tiles: List<DiscoveryTile>,
)
