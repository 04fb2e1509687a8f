/*
 * Serializable enum whose ordinals run TITLE 0, LISTING 1, PAGE 2, so reordering the constants
 * changes compareTo results.
 */
package com.elvarex.cloudstream3.contentlayer.model

import kotlinx.serialization.Serializable

@Serializable
enum class MetaStrength {
    TITLE,
    LISTING,
    PAGE,
}
