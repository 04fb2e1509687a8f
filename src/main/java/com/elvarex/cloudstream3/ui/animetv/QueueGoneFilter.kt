package com.elvarex.cloudstream3.ui.animetv

/** True once [itemId] is no longer contained in the given id set. */
private fun queueGoneFilter(itemId: Int, queuedIds: Set<Int>) = itemId !in queuedIds
