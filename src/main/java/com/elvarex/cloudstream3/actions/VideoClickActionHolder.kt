package com.elvarex.cloudstream3.actions

import android.content.Context

/** A text shown to the user, given as a string or as a string resource. */
class UiText(private val text: String? = null, private val res: Int? = null) {
    fun asStringNull(context: Context?): String? = text ?: res?.let { context?.getString(it) }
}

/** A way to play a video other than the in-app player (an outside player app). */
abstract class VideoClickAction {
    abstract val name: UiText

    /** The key the default-player setting stores for this action. */
    open fun uniqueId(): String = javaClass.name
}

/** The video actions the app offers; the player settings list its players as default-player choices. */
object VideoClickActionHolder {
    /** No outside player is registered on this build; the in-app player is the only choice. */
    private val players = listOf<VideoClickAction>()

    fun getPlayers(): List<VideoClickAction> = players
}
