package com.elvarex.cloudstream3.ui.animetv

/**
 * Scroll and focus state of the TV home screen, kept in memory so it can be restored.
 */
internal object AnimeTvHomeUiPersistence {
    /**
     * One shared instance, so these values outlive any single screen but return to these defaults
     * when the process restarts.
     */
    var scrollY: Int = 0
    var focusedViewId: Int? = null
    var focusedRowId: String? = null

    /** Id of the focused card within [focusedRowId]. */
    var focusedCardId: String? = null

    /** Whether focus tracking is currently paused. */
    var trackingPaused: Boolean = false
}
