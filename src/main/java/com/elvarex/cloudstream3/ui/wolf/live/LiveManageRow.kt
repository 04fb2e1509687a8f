/*
 * Value for one entry: its LiveHideKind, id, name, detail and hidden flag.
 */
package com.elvarex.cloudstream3.ui.wolf.live

data class LiveManageRow(
    val kind: LiveHideKind,
    val id: String,
    val name: String,
    val detail: String,
    val hidden: Boolean,
)
