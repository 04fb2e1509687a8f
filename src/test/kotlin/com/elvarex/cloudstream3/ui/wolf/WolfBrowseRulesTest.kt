/*
 * Checks WolfCatalogBrowseViewModel.stableMerge. Shown cards keep their order, cards gone from the
 * fresh page are dropped and new ones are appended, so a,b,c merged with c,d,a gives a,c,d.
 */
package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.ui.animetv.AnimeTvCard
import org.junit.Assert.assertEquals
import org.junit.Test

class WolfBrowseRulesTest {
    private fun cards(vararg ids: String) = ids.map { AnimeTvCard(it, it, null) }

    @Test
    fun aRefreshedPageKeepsTheGridOrderDropsWhatLeftAndAppendsWhatIsNew() {
        val merged = WolfCatalogBrowseViewModel.stableMerge(cards("a", "b", "c"), cards("c", "d", "a"))
        assertEquals(listOf("a", "c", "d"), merged.map { it.id })
    }
}
