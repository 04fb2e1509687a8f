/*
 * Pairs a compatibility level with a free-text reason explaining it.
 */
package com.elvarex.cloudstream3.contentlayer.registry

data class CompatibilityVerdict(
    val level: CompatibilityLevel,
    val reason: String
)
