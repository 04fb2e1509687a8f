/*
 * Named home row of provider search hits, with a horizontal-image flag defaulting to false.
 */
package com.elvarex.cloudstream3.contentlayer

data class ProviderHomeRow(
    val name: String,
    val hits: List<ProviderSearchHit>,
    val horizontalImages: Boolean = false,
)
