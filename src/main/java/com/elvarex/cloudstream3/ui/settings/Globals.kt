package com.elvarex.cloudstream3.ui.settings

/** The layout the app runs in: phone or TV, set by the main activity at start. */
object Globals {
    const val PHONE = 1
    const val TV = 2

    var layout: Int = PHONE

    /** Whether the current layout is one of [flags] (layout values or'ed together). */
    fun isLayout(flags: Int): Boolean = (layout and flags) != 0
}
