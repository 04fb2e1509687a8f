/*
 * Pairs a value with the provider id and MetaStrength it came with.
 */
package com.elvarex.cloudstream3.contentlayer.model

import kotlinx.serialization.Serializable

@Serializable
data class Sourced<T>(
    val value: T,
    val providerId: String,
    val strength: MetaStrength,
)
