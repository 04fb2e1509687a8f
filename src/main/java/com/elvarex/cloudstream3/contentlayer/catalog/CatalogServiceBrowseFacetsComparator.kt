/*
 * Orders catalog categories by ascending ordinal, lowest first.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import java.util.Comparator

internal val browseFacetsCategoryComparator = Comparator<CatalogCategory> { l, r ->
    compareValues(l.ordinal, r.ordinal)
}
