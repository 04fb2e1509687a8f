package com.elvarex.cloudstream3.ui

/** A title's list state; [internalId] is the number stored for it. */
enum class WatchType(val internalId: Int) {
    NONE(0),
    PLANTOWATCH(1),
}
