/*
 * Serializable three-value enum; renaming a constant changes its encoded form.
 */
package com.elvarex.cloudstream3.contentlayer.model

import kotlinx.serialization.Serializable

@Serializable
enum class DubState { ORIGINAL, SUBTITLED, DUBBED }
