package com.elvarex.cloudstream3.contentlayer.regional

/** Summary of the regional catalog's build state. */
data class RegionalStatus(
    val version: Int = 0,
    val building: Boolean = false,
    val listed: Int = 0,
    val withFacts: Int = 0,
    val pendingFacts: Int = 0,
)
