/*
 * Enumerates the kinds that a discovery group can carry.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

enum class DiscoveryKind { TYPE, REGION, GENRE, YEAR, STATUS, COLLECTION }
