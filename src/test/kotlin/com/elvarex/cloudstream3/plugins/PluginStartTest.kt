package com.elvarex.cloudstream3.plugins

import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.BehindTheGate
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.settleLooper
import com.elvarex.cloudstream3.startScreen
import com.elvarex.cloudstream3.ui.animetv.AnimeTvRepoBootstrap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.RepoStub
import stubs.StubServer

/** The launcher's start behind the gate loads the extensions: installed on the first start, recorded on the next. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PluginStartTest {
    /** Plugin-loaded providers in APIHolder, by name, with the file each came from. */
    private fun loaded() = APIHolder.apis.withLock { APIHolder.apis.filter { it.sourcePlugin != null }.associate { it.name to it.sourcePlugin } }

    @After
    fun end() = endScreens()

    private fun recorded(name: String) = PluginManager.getPluginsOnline().single { it.internalName == name }

    @Test
    fun firstStartInstallsAndLoadsTheSetAndTheNextStartLoadsWhatIsRecorded() {
        StubServer.start()
        BehindTheGate.enter(RuntimeEnvironment.getApplication())
        val first = startScreen(MainActivity::class.java)
        settleLooper { AnimeTvRepoBootstrap.status.value == AnimeTvRepoBootstrap.Status.READY && loaded().size == 2 }
        val expected = mapOf("AnimeHome" to recorded("Anime4up").filePath, "Akwam" to recorded("Akwam").filePath)
        assertEquals(expected, loaded())
        // The repository marks Shahidwbas down (status 0): it is recorded as not to be loaded.
        assertFalse(recorded("Shahidwbas").enabled)
        first.close()

        // A new process: only the built-in sources, nothing loaded, and no repository to install from.
        APIHolder.apis.withLock { APIHolder.apis.removeAll { it.sourcePlugin != null } }
        (PluginManager::class.java.getDeclaredField("loadedFiles").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
        RepoStub.silent = true
        try {
            startScreen(MainActivity::class.java)
            settleLooper { loaded().size == 2 }
            assertEquals(expected, loaded())
        } finally {
            RepoStub.silent = false
        }
    }
}
