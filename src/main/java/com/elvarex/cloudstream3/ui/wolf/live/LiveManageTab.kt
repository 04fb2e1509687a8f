/*
 * Defines five tabs: channels, countries, networks, categories, and hidden entries.
 */
package com.elvarex.cloudstream3.ui.wolf.live

enum class LiveManageTab {
    CHANNELS, COUNTRIES, NETWORKS, CATEGORIES, HIDDEN
}
