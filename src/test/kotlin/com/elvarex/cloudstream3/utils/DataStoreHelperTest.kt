/*
 * Tests DataStoreHelper's per-id records under Robolectric. It covers bookmarks kept apart from
 * watch state, the resume-watching list that HomeViewModel builds from last-watched entries joined
 * with cached download headers, per-episode watch recency, and view positions with their write
 * times. It also covers next-up data and the start-up clean-up run by the application's onCreate.
 * Each test writes records through the helper's setters and reads them back through its getters or
 * the view model, so any expectation depends on both sides agreeing on keys.
 */
package com.elvarex.cloudstream3.utils

import androidx.preference.PreferenceManager
import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.ui.WatchType
import com.elvarex.cloudstream3.ui.home.HomeViewModel
import com.elvarex.cloudstream3.utils.downloader.DownloadObjects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The user's records as the screens and the sync read and write them. */
@RunWith(RobolectricTestRunner::class)
class DataStoreHelperTest {
    /**
     * Every field is derived from id, and BookmarkedData supports copy and equality, so two calls
     * with the same id compare equal while 7 and 8 differ in id, title and url.
     */
    private fun bookmark(id: Int) = DataStoreHelper.BookmarkedData(
        id, 1L, 2L, "Title $id", "https://site.example/$id", "Site", TvType.Anime, tags = listOf("a"),
    )

    @Test
    fun bookmarkAndListStateAreKeptApart() {
        // Id 7 gets both a watch state and a bookmark, while 8 gets only a bookmark; the asserts
        // below show the two stores stay separate under the same id.
        DataStoreHelper.setResultWatchState(7, WatchType.PLANTOWATCH.internalId)
        DataStoreHelper.setBookmarkedData(7, bookmark(7))
        DataStoreHelper.setBookmarkedData(8, bookmark(8))
        assertEquals(WatchType.PLANTOWATCH, DataStoreHelper.getResultWatchState(7))
        assertEquals(WatchType.NONE, DataStoreHelper.getResultWatchState(8))
        assertEquals(bookmark(7), DataStoreHelper.getBookmarkedData(7))
        // Compared as a set because the order of allBookmarkedData is not what this test checks.
        assertEquals(setOf(7, 8), DataStoreHelper.allBookmarkedData.map { it.id }.toSet())

        // NONE clears the state; deleting the bookmark leaves the other one.
        DataStoreHelper.setResultWatchState(7, WatchType.NONE.internalId)
        // After NONE and the delete, 7 reads back exactly as an id that was never set.
        DataStoreHelper.deleteBookmarkedData(7)
        assertEquals(WatchType.NONE, DataStoreHelper.getResultWatchState(7))
        assertEquals(listOf(8), DataStoreHelper.getAllBookmarkedData().map { it.id })
    }

    @Test
    fun resumeWatchingIsNewestFirstAndNeedsATitleHeader() {
        // Parents 1, 2 and 3 get episodes 10, 20 and 30, written at times 100, 200 and 300.
        for (parent in listOf(1, 2, 3)) {
            // The last argument is the write time that is read back as updateTimeMs, so larger
            // parent ids are newer.
            DataStoreHelper.setLastWatched(parent, parent * 10, parent, 1, false, parent * 100L)
        }
        for (parent in listOf(1, 2)) {
            // Headers are cached under the parent id as a string, and only parents 1 and 2 get
            // one.
            CloudStreamApp.setKey("download_header_cache", parent.toString(),
                DownloadObjects.DownloadHeaderCached("Site", "https://site.example/$parent", TvType.Anime, "Show $parent", null, 0L, parent))
        }
        // The list is nullable, so the assertion first requires a non-null result.
        val resume = HomeViewModel.getResumeWatching()!!
        // 3 has no header; 2 was watched last.
        assertEquals(listOf(2, 1), resume.map { it.parentId })
        // The ids are the episode ids from the loop, parent * 10.
        assertEquals(listOf(20, 10), resume.map { it.id })
        assertEquals("Show 2", resume[0].name)

        // Removing parent 2 leaves only 1, because 3 is still dropped for lacking a header.
        DataStoreHelper.removeLastWatched(2)
        assertEquals(listOf(1), HomeViewModel.getResumeWatching()!!.map { it.parentId })
    }

    @Test
    fun watchRecencyKeepsOneEntryPerEpisodeNewestFirst() {
        // Episode 51 is written at 100 and again at 300, and 52 at 200 in between.
        DataStoreHelper.setLastWatched(5, 51, 1, 1, false, 100L)
        DataStoreHelper.setLastWatched(5, 52, 2, 1, false, 200L)
        DataStoreHelper.setLastWatched(5, 51, 1, 1, false, 300L)
        // The repeat of 51 replaces its earlier entry, so the list has one row per episode,
        // ordered by time, with 51 first at 300.
        assertEquals(listOf(51 to 300L, 52 to 200L),
            DataStoreHelper.getParentEpisodeWatchRecency(5).map { it.episodeId to it.updateTimeMs })
        // The parent's last watched episode follows the newest write, which is 51.
        assertEquals(51, DataStoreHelper.getLastWatched(5)?.episodeId)
    }

    @Test
    fun viewPositionCarriesItsWriteTime() {
        // An unset position gives null, and its write time reads as 0 rather than null.
        assertNull(DataStoreHelper.getViewPos(40))
        assertEquals(0L, DataStoreHelper.getViewPosUpdatedAt(40))
        // The arguments are id, position, duration and write time, in that order.
        DataStoreHelper.setViewPosAt(40, 30_000L, 60_000L, 1234L)
        // The copy carries the write time along with the position and duration, as the next two
        // asserts show.
        DataStoreHelper.copyViewPos(40, 41)
        assertEquals(DataStoreHelper.PosDur(30_000L, 60_000L), DataStoreHelper.getViewPos(41))
        assertEquals(1234L, DataStoreHelper.getViewPosUpdatedAt(41))
        // Copying from an id with no position changes nothing.
        DataStoreHelper.copyViewPos(42, 41)
        assertEquals(DataStoreHelper.PosDur(30_000L, 60_000L), DataStoreHelper.getViewPos(41))
    }

    @Test
    fun nextUpAndItsPlanAreClearedByNull() {
        // handedOver is left at its default here and set through copy below, so equality covers
        // that flag too.
        val plan = DataStoreHelper.NextPlan(listOf(61), DataStoreHelper.EpisodeRef(62, 2, 1))
        DataStoreHelper.setNextPlan(6, plan.copy(handedOver = true))
        DataStoreHelper.setNextUp(6, DataStoreHelper.NextUp(62, 2, 1, 61, 500L))
        assertEquals(plan.copy(handedOver = true), DataStoreHelper.getNextPlan(6))
        assertEquals(61, DataStoreHelper.getNextUp(6)?.fromEpisodeId)
        // Passing null removes each record rather than storing an empty one.
        DataStoreHelper.setNextUp(6, null)
        DataStoreHelper.setNextPlan(6, null)
        assertNull(DataStoreHelper.getNextUp(6))
        assertNull(DataStoreHelper.getNextPlan(6))
    }

    @Test
    fun theAppsStartDropsTheRetiredArchiveSourceOnce() {
        val app = RuntimeEnvironment.getApplication()
        // An install from before the retirement: no clean-up has run yet.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        // This bookmark differs from bookmark(9) only in its archive.org url and its apiName, and
        // bookmark 10 is the untouched control.
        val archived = bookmark(9).copy(url = "https://archive.org/details/film", apiName = "Internet Archive")
        DataStoreHelper.setBookmarkedData(9, archived)
        DataStoreHelper.setBookmarkedData(10, bookmark(10))
        // Calling onCreate directly on the test's Application runs the start-up clean-up inside
        // the test.
        app.onCreate()
        assertNull(DataStoreHelper.getBookmarkedData(9))
        assertEquals(bookmark(10), DataStoreHelper.getBookmarkedData(10))
        // Once only: a later start leaves what it finds.
        DataStoreHelper.setBookmarkedData(9, archived)
        app.onCreate()
        assertEquals(archived, DataStoreHelper.getBookmarkedData(9))
    }
}
