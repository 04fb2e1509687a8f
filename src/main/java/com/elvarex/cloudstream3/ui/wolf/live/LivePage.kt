/*
 * Value holding a section key, title, subtitle, grid items and a groups flag.
 */
package com.elvarex.cloudstream3.ui.wolf.live

data class LivePage(
    val sectionKey: String,
    val title: String,
    val subtitle: String,
    val items: List<LiveGridItem>,
    val groups: Boolean,
)
