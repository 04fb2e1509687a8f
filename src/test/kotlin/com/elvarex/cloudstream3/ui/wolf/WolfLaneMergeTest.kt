package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogQuery
import com.elvarex.cloudstream3.ui.animetv.AnimeTvCard
import org.junit.Assert.assertEquals
import org.junit.Test

class WolfLaneMergeTest {
    private fun lane(key: String, vararg ids: String) = WolfLaneUi(
        key, key, CatalogQuery(MediaKind.Anime), key, ids.map { AnimeTvCard(it, it, null) }, ids.size, true,
    )

    @Test
    fun aSettlingLandingKeepsWhatIsShownAndTheFinalOneReplacesIt() {
        val shown = listOf(lane("popular", "a", "b"), lane("airing", "c"))
        val fresh = listOf(lane("new", "x"), lane("popular", "b", "d"))
        // While providers are pending: shown lanes keep their order and cards, missing lanes stay, new ones follow.
        val settling = WolfLaneMerge.merge(shown, fresh, refresh = false)
        assertEquals(listOf("popular", "airing", "new"), settling.map { it.key })
        assertEquals(listOf("a", "b"), settling[0].items.map { it.id })
        // The final answer takes the fresh cards and drops the lanes no provider sent.
        val final = WolfLaneMerge.merge(shown, fresh, refresh = true)
        assertEquals(listOf("popular", "new"), final.map { it.key })
        assertEquals(listOf("b", "d"), final[0].items.map { it.id })
    }
}
