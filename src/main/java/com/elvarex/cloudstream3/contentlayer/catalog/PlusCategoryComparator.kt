/*
 * Sorts catalog categories by ascending ordinal, so lower ordinals come first.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

internal class PlusCategoryComparator : Comparator<CatalogCategory> {
    override fun compare(a: CatalogCategory, b: CatalogCategory): Int =
        a.ordinal.compareTo(b.ordinal)
}
