/*
 * Holds one sidebar row: its key, label and count.
 */
package com.elvarex.cloudstream3.ui.wolf.live

data class LiveSideItem(
    val key: String,
    val label: String,
    val count: Int,
)
