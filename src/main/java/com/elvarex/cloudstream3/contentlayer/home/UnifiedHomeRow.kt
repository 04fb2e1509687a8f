/*
 * One named row of unified content items; horizontalImages defaults to false.
 */
package com.elvarex.cloudstream3.contentlayer.home

import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent

data class UnifiedHomeRow(
    val name: String,
    val items: List<UnifiedContent>,
    val horizontalImages: Boolean = false,
)
