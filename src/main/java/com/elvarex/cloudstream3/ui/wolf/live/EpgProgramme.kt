/*
 * Holds one programme's start and stop times and its title.
 */
package com.elvarex.cloudstream3.ui.wolf.live

data class EpgProgramme(val start: Long = 0L, val stop: Long = 0L, val title: String = "")
