/*
 * Tests LiveManage as plain functions. rows builds a tab's rows from the index, the user state and
 * the labels, and toggle returns a new LiveUserState for a clicked row. Each step rebuilds the row
 * from the current state, because a row's hidden flag depends on the state it was built from.
 */
package com.elvarex.cloudstream3.ui.wolf.live

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Manage channels: what a row's click does to the user state. */
class LiveManageTest {
    /**
     * Fixed English labels and a lookup that returns null; the tests check only row ids and hidden
     * flags.
     */
    private val labels = LiveLabels(false, "Fav", "Recent", "All", "Countries", "Networks", "Other", "Unstable",
        emptyMap(), "%d channels", { null })
    /**
     * Two channels: A in QA with network n1 and category news, and B in EG with only the kids
     * category.
     */
    private val index = LiveIndex(channels = listOf(
        LiveChannel("iptv:a", name = "A", country = "QA", networkId = "n1", network = "N1", categories = listOf("news")),
        LiveChannel("iptv:b", name = "B", country = "EG", categories = listOf("kids")),
    ))

    private fun row(tab: LiveManageTab, state: LiveUserState, id: String) =
        LiveManage.rows(tab, index, state, labels).first { it.id == id }

    @Test
    fun togglingHidesAndTheHiddenTabRestores() {
        var state = LiveUserState()
        state = LiveManage.toggle(state, row(LiveManageTab.CHANNELS, state, "iptv:a"))
        state = LiveManage.toggle(state, row(LiveManageTab.NETWORKS, state, "n1"))
        state = LiveManage.toggle(state, row(LiveManageTab.CATEGORIES, state, "news"))
        // The Hidden tab lists the three items in the order channel, network, category.
        assertEquals(listOf("iptv:a", "n1", "news"), LiveManage.rows(LiveManageTab.HIDDEN, index, state, labels).map { it.id })
        for (id in listOf("iptv:a", "n1", "news")) state = LiveManage.toggle(state, row(LiveManageTab.HIDDEN, state, id))
        // Toggling each from the Hidden tab gives a state equal to the default, so no entries are
        // left over.
        assertEquals(LiveUserState(), state)
    }

    @Test
    fun countryRowsTurnCountriesOnAndOff() {
        var state = LiveUserState()
        // Egypt is off by default; its row turns it on, Qatar's turns Qatar off.
        assertTrue(row(LiveManageTab.COUNTRIES, state, "EG").hidden)
        state = LiveManage.toggle(state, row(LiveManageTab.COUNTRIES, state, "EG"))
        state = LiveManage.toggle(state, row(LiveManageTab.COUNTRIES, state, "QA"))
        assertTrue(state.isCountryEnabled("EG"))
        assertFalse(state.isCountryEnabled("QA"))
        // With Qatar off its channel leaves the other tabs; only the default country counts as hidden.
        assertEquals(listOf("iptv:b"), LiveManage.rows(LiveManageTab.CHANNELS, index, state, labels).map { it.id })
        assertEquals(listOf("QA"), LiveManage.rows(LiveManageTab.HIDDEN, index, state, labels).map { it.id })
    }
}
