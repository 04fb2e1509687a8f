package com.elvarex.cloudstream3.wolf.quran

import com.elvarex.cloudstream3.contentlayer.quran.QuranCatalog
import com.elvarex.cloudstream3.contentlayer.quran.QuranSearch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/** The catalog: the bundled copy first, then the mp3quran stand-in's. */
@RunWith(RobolectricTestRunner::class)
class QuranCatalogRepoTest {

    /** The repo is process-wide and the screens' tests load it too: begin as a new process does. */
    @Before
    fun newProcess() {
        (QuranCatalogRepo.catalog as MutableStateFlow).value = null
        // lastAttempt is a static field, so it is set with a null receiver.
        QuranCatalogRepo::class.java.getDeclaredField("lastAttempt").apply { isAccessible = true }.setLong(null, 0L)
    }

    @Test
    fun bundledCopyFirstThenTheStandInsCatalog() {
        StubServer.start()
        val seen = mutableListOf<QuranCatalog>()
        // On the Unconfined dispatcher the collector subscribes in the calling thread before
        // ensure runs. Later emissions may arrive on other threads, hence the lock.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch {
            QuranCatalogRepo.catalog.filterNotNull().collect { synchronized(seen) { seen += it } }
        }
        QuranCatalogRepo.ensure(RuntimeEnvironment.getApplication())
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds, in 25 ms steps, for a catalog with fetchedAt above 0, which the
        // bundled copy's expected reciters show is the fetched one.
        while (synchronized(seen) { seen.none { it.fetchedAt > 0 } } && System.currentTimeMillis() < deadline) Thread.sleep(25)
        watch.cancel()
        // The bundled copy holds reciters 123, 54 and 31, and the fetched catalog adds 102 after
        // them.
        assertEquals(listOf(123, 54, 31), seen.first().reciters.map { it.id })
        val catalog = seen.last()
        assertEquals(listOf(123, 54, 31, 102), catalog.reciters.map { it.id })

        // Search matches an Arabic name and a Latin name alike.
        assertEquals(listOf(102), QuranSearch.search(catalog, "المعيقلي").reciters.map { it.id })
        assertEquals(listOf(123), QuranSearch.search(catalog, "alafasy").reciters.map { it.id })
        // single() requires reciter 31 to have exactly one recording.
        val shuraim = catalog.reciter(31)!!.recordings.single()
        assertEquals(listOf(1, 18, 36, 55, 56, 67), shuraim.surahs.take(6))
        assertEquals("الكهف", catalog.surah(18)!!.nameAr)
    }
}
