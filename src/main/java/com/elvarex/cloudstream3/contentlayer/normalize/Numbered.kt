/*
 * Holds an index, a set of string keys and a number.
 */
package com.elvarex.cloudstream3.contentlayer.normalize

internal data class Numbered(
    val index: Int,
    val keys: Set<String>,
    val number: Int,
)
