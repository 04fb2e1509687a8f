/*
 * Groups integers by their own value, so each distinct integer keys its own group.
 */
package com.elvarex.cloudstream3.contentlayer.normalize

import kotlin.collections.Grouping

internal class YearOfGrouping(
    private val source: Iterable<Int>
) : Grouping<Int, Int> {
    override fun sourceIterator(): Iterator<Int> = source.iterator()

    override fun keyOf(element: Int): Int {
        return element
    }

}
