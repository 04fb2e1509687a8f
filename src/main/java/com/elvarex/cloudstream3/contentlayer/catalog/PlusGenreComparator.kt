/*
 * Orders catalog genres by ascending ordinal, lower ordinals first.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

internal class PlusGenreComparator : Comparator<CatalogGenre> {
    override fun compare(a: CatalogGenre, b: CatalogGenre): Int =
        a.ordinal.compareTo(b.ordinal)
}
