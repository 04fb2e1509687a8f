/*
 * Holds provider references split by role, as filled by providerRoles. The lists may overlap.
 */
package com.elvarex.cloudstream3.contentlayer.playback

import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef

data class ProviderRoles(
    val details: List<ProviderContentRef>,
    val episodes: List<ProviderContentRef>,
    val playback: List<ProviderContentRef>,
    val download: List<ProviderContentRef>,
)
