package com.elvarex.cloudstream4.compose

import com.elvarex.cloudstream3.ui.settings.Globals

/** Layout flags for [isLayout], or'ed together; PHONE and TV are the app's own layouts. */
const val PHONE = Globals.PHONE
const val TV = Globals.TV
const val EMULATOR = 4

/** Whether the app runs in one of the layouts in [flags]. */
fun isLayout(flags: Int): Boolean = Globals.isLayout(flags)
