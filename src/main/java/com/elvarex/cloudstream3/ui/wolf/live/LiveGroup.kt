package com.elvarex.cloudstream3.ui.wolf.live

/**
 * A named live-TV group and its item count.
 */
data class LiveGroup(val id: String, val name: String, val count: Int)
