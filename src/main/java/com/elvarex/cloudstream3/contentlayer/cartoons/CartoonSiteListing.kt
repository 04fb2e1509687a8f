/*
 * Serializable snapshot of one provider's listed cartoon titles, stamped with when they were
 * listed.
 */
package com.elvarex.cloudstream3.contentlayer.cartoons

import kotlinx.serialization.Serializable

@Serializable
data class CartoonSiteListing(
    val providerId: String,
    val providerName: String,
    val listedAtMs: Long,
    val titles: List<ListedCartoon>
)
