/*
 * Lists the four shelves that key the per-shelf state map in the regional index snapshot.
 */
package com.elvarex.cloudstream3.contentlayer.regional

import kotlinx.serialization.Serializable

@Serializable
enum class RegionalShelf { SERIES, PLAYS, CARTOON_SERIES, CARTOON_MOVIES }
