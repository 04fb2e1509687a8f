/*
 * Serializable map of site listings; with the defaults, an empty state is format 0 with no sites.
 */
package com.elvarex.cloudstream3.contentlayer.cartoons

import kotlinx.serialization.Serializable

@Serializable
data class CartoonSitesState(
    val format: Int = 0,
    val sites: Map<String, CartoonSiteListing> = emptyMap()
)
