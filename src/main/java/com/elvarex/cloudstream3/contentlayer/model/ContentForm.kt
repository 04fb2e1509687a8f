/*
 * Serializable two-value enum; each value is encoded by its constant name.
 */
package com.elvarex.cloudstream3.contentlayer.model

import kotlinx.serialization.Serializable

@Serializable
enum class ContentForm { SINGLE_VIDEO, PLAY }
