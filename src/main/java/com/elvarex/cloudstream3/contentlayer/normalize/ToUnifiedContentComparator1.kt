/*
 * Orders provider search hits ascending by the rank SourceProfiles gives each hit's providerId.
 */
package com.elvarex.cloudstream3.contentlayer.normalize

import com.elvarex.cloudstream3.contentlayer.ProviderSearchHit
import com.elvarex.cloudstream3.contentlayer.registry.SourceProfiles
import kotlin.comparisons.compareValues

internal class ToUnifiedContentComparator1<T> : Comparator<ProviderSearchHit> {
    /**
     * Hits whose providers get the same rank compare as equal, so this returns zero.
     */
    override fun compare(
        hit: ProviderSearchHit,
        other: ProviderSearchHit
    ): Int = compareValues(
        SourceProfiles.rank(hit.providerId),
        SourceProfiles.rank(other.providerId)
    )

}
