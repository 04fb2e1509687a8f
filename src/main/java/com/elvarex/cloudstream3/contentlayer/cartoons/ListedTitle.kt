/*
 * Pairs one cartoon listing with one provider search hit.
 */
package com.elvarex.cloudstream3.contentlayer.cartoons

import com.elvarex.cloudstream3.contentlayer.ProviderSearchHit

data class ListedTitle(
    val listing: ListedCartoon,
    val hit: ProviderSearchHit
)
