/*
 * Orders catalog regions by ascending ordinal, lower ordinals first.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

internal class FacetsRegionComparator : Comparator<CatalogRegion> {
    override fun compare(a: CatalogRegion, b: CatalogRegion): Int =
        a.ordinal.compareTo(b.ordinal)
}
