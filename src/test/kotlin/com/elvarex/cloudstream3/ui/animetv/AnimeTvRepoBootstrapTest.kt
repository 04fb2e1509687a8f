/*
 * Tests AnimeTvRepoBootstrap, which installs a fixed set of source plugins from one repository
 * that RepoStub serves. launch starts the app while the repository is silent and waits for the
 * start's own plugin-load event and for any running bootstrap, so every test begins settled and
 * triggers its own run. run calls runIfNeeded and polls status until it leaves RUNNING. The tests
 * cover a first full install and the extensions screen, a rerun that fetches only what is missing,
 * and FAILED on an unreachable repository. Two tests call the pure helpers missingSources and
 * isWolfRepository directly.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.navigation.fragment.NavHostFragment
import com.elvarex.cloudstream3.BehindTheGate
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.plugins.PluginManager
import com.elvarex.cloudstream3.plugins.RepositoryManager
import com.elvarex.cloudstream3.startScreen
import com.elvarex.cloudstream3.ui.animetv.AnimeTvRepoBootstrap.Status
import com.elvarex.cloudstream3.utils.UIHelper
import java.io.File
import org.junit.After
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.RepoStub
import stubs.StubServer

/** The extension bootstrap against the repository stand-in (stubs/repo/repository.json), behind the gate. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class AnimeTvRepoBootstrapTest {
    @After
    fun end() = endScreens()

    private lateinit var activity: MainActivity
    /**
     * The expected internal names after a full run: SOURCE_SET_INTERNAL_NAMES plus one more name.
     */
    private val set = AnimeTvRepoBootstrap.SOURCE_SET_INTERNAL_NAMES + "Anime4up"

    @Before
    fun launch() {
        StubServer.start()
        BehindTheGate.enter(RuntimeEnvironment.getApplication())
        // Home, the start screen, runs the bootstrap on its first frame: against a silent repository, so each test runs its own.
        RepoStub.silent = true
        // The start's own plugin load (nothing is recorded yet) ends with the event before a test listens to it.
        val started = CountDownLatch(1)
        // The listener is held in a val so the same instance can be removed below; a second lambda
        // literal would not match it.
        val onStart: (Boolean) -> Unit = { started.countDown() }
        MainActivity.afterPluginsLoadedEvent += onStart
        activity = startScreen(MainActivity::class.java).get()
        // Idling the main looper lets the activity's first frame run before the latch is awaited.
        shadowOf(Looper.getMainLooper()).idle()
        // await's result is ignored, so setup goes on after 30 seconds even if the event never
        // fired.
        started.await(30, TimeUnit.SECONDS)
        MainActivity.afterPluginsLoadedEvent -= onStart
        // Unlike run's wait, this one has no time limit.
        while (AnimeTvRepoBootstrap.status.value == Status.RUNNING) Thread.sleep(50)
        RepoStub.silent = false
    }

    /** Runs the bootstrap as Home does and waits for it to end. */
    private fun run(): Status {
        AnimeTvRepoBootstrap.runIfNeeded(activity)
        // After 30 seconds the loop stops and the still-RUNNING status is returned, so the
        // caller's assertion fails instead of hanging.
        val until = System.currentTimeMillis() + 30_000
        while (AnimeTvRepoBootstrap.status.value == Status.RUNNING && System.currentTimeMillis() < until) Thread.sleep(50)
        return AnimeTvRepoBootstrap.status.value
    }

    /**
     * A set of internal names, so order and duplicates do not matter in the comparisons.
     */
    private fun online() = PluginManager.getPluginsOnline().map { it.internalName }.toSet()

    /** The texts of the extensions screen, opened as Settings' providers entry opens it. */
    private fun extensionsScreen(): List<String> {
        UIHelper.navigate(activity, R.id.navigation_settings_extensions)
        shadowOf(Looper.getMainLooper()).idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val list = host.childFragmentManager.primaryNavigationFragment!!.requireView().findViewById<LinearLayout>(R.id.extensions_list)
        // Every child of extensions_list is cast to TextView: the first is the repository header,
        // and each later one is one plugin's line.
        return list.children.map { (it as TextView).text.toString() }.toList()
    }

    @Test
    fun firstRunInstallsTheSetAndTheScreenListsIt() {
        val fired = mutableListOf<Boolean>()
        // This listener is never removed; it records the Boolean of each event fired during the
        // run.
        MainActivity.afterPluginsLoadedEvent += { fired += it }
        assertEquals(Status.READY, run())
        assertEquals(set, online())
        val akwam = PluginManager.getPluginsOnline().single { it.internalName == "Akwam" }
        assertTrue(File(akwam.filePath).isFile)
        assertEquals("stubs.AkwamPlugin", akwam.providerClassName)
        assertEquals(7, akwam.version)
        assertEquals(listOf(AnimeTvRepoBootstrap.REPOSITORY_URL), RepositoryManager.getRepositories().map { it.url })
        // Exactly two plugin-load events, both false, came from this run.
        assertEquals(listOf(false, false), fired)

        val screen = extensionsScreen()
        assertEquals("WOLF Extensions\n" + AnimeTvRepoBootstrap.REPOSITORY_URL, screen.first())
        assertTrue(screen.containsAll(listOf("Anime4up · v12", "Aia2tv 2 · v2", "Shahidwbas · v3")))
        // One header plus one row per name in set, so no extra plugin is listed.
        assertEquals(1 + set.size, screen.size)
    }

    @Test
    fun againInstallsOnlyWhatIsMissing() {
        // The user had Akwam as a local plugin, so the first run leaves it out.
        val local = File(activity.getExternalFilesDir("plugins"), "Akwam.zip").apply { writeText("local") }
        assertEquals(Status.READY, run())
        assertEquals(set - "Akwam", online())
        // Nothing missing: the next run ends at once.
        AnimeTvRepoBootstrap.runIfNeeded(activity)
        assertEquals(Status.READY, AnimeTvRepoBootstrap.status.value)

        // The local Akwam is gone: the next run downloads it and nothing else.
        local.delete()
        // Deleting every downloaded file means the assertion below can only see files written by
        // the next run.
        PluginManager.getPluginsOnline().forEach { File(it.filePath).delete() }
        assertEquals(Status.READY, run())
        assertEquals(set, online())
        // Only the previously local source has a file afterwards, so the other plugins were
        // recorded but not downloaded again.
        assertEquals(listOf("Akwam"), PluginManager.getPluginsOnline().filter { File(it.filePath).isFile }.map { it.internalName })
    }

    @Test
    fun unreachableRepositoryLeavesTheAppUsableWithTheFailureState() {
        RepoStub.silent = true
        // try/finally makes the repository answer again even when the assertion fails.
        try {
            assertEquals(Status.FAILED, run())
        } finally {
            RepoStub.silent = false
        }
        assertTrue(online().isEmpty())
        assertFalse(activity.isFinishing)
        // The extensions screen shows nothing but the empty message.
        assertEquals(listOf(activity.getString(R.string.extensions_empty)), extensionsScreen())
    }

    @Test
    fun missingSourcesLeavesOutInstalledAndOnesInstalledBefore() {
        // With two names installed and one installed before, exactly the three other names come
        // back; the result is compared as a Set, so order is not checked.
        assertEquals(
            setOf("CimaClub", "Shahidwbas", "Aia2tv 2"),
            AnimeTvRepoBootstrap.missingSources(setOf("Akwam", "Anime4up"), setOf("Aflaam")),
        )
    }

    @Test
    fun isWolfRepositoryIgnoresCaseSchemeWwwBranchPathAndTrailingSlash() {
        // A leading space, an upper-case scheme and host, http, www and a slash after repo.json
        // are all accepted.
        assertTrue(AnimeTvRepoBootstrap.isWolfRepository(" HTTP://www.Raw.Repo.Example/extensions/main/repo.json/ "))
        // The same host and file, reached through a path naming the dev branch, is not accepted.
        assertFalse(AnimeTvRepoBootstrap.isWolfRepository("https://raw.repo.example/extensions/refs/heads/dev/repo.json"))
    }
}
