/*
 * Groups dub evidence, an animation flag, and an optional page year and decade.
 */
package com.elvarex.cloudstream3.contentlayer.cartoons

data class CartoonEvidence(
    val dub: Set<DubEvidence>,
    val animation: Boolean,
    val pageYear: Int?,
    val decade: Int?
)
