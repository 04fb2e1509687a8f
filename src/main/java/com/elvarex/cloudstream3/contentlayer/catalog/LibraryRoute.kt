/*
 * One provider listing, identified by provider id, key, name and path, where kind, movies and
 * section stay null unless set.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.model.ProviderSection

data class LibraryRoute(
    val providerId: String,
    val key: String,
    val name: String,
    val path: String,
    val kind: MediaKind? = null,
    val movies: Boolean? = null,
    val section: ProviderSection? = null,
)
