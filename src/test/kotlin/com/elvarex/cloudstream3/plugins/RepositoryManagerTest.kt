/*
 * Reads the repository file that the StubServer serves at REPOSITORY_URL and the plugin list it
 * names, then checks that URLs which are not a repository give null. folder is that URL's
 * directory, used to build the expected sibling links.
 */
package com.elvarex.cloudstream3.plugins

import com.elvarex.cloudstream3.ui.animetv.AnimeTvRepoBootstrap.REPOSITORY_URL
import com.elvarex.cloudstream3.ui.settings.extensions.RepositoryData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** Reading a repository and its plugin list from the repository stand-in (stubs/repo/repository.json). */
@RunWith(RobolectricTestRunner::class)
class RepositoryManagerTest {
    /**
     * substringBeforeLast('/') drops the file name and the final slash, so expected links add
     * "/name".
     */
    private val folder = REPOSITORY_URL.substringBeforeLast('/')

    @Before
    fun startStandIns() = StubServer.start()

    @Test
    fun repositoryAndItsPluginListAreRead() = runBlocking {
        val repository = RepositoryManager.parseRepository(REPOSITORY_URL)!!
        assertEquals("WOLF Extensions", repository.name)
        // The repository's plugin list is expected as an absolute URL in the same folder.
        assertEquals(listOf("$folder/plugins.json"), repository.pluginLists)

        val plugins = RepositoryManager.getRepoPlugins(RepositoryData(null, repository.name, REPOSITORY_URL))!!
        // Seven plugins are expected in the served list.
        assertEquals(7, plugins.size)
        val aia = plugins.single { it.plugin.internalName == "Aia2tv 2" }.plugin
        // The space in the internal name appears percent-encoded as %20 in the build URL.
        assertEquals("$folder/builds/Aia2tv%202.zip", aia.url)
        // Only the length of the hash is checked: 64 characters, not its value.
        assertEquals(64, aia.fileHash!!.length)
        // Status 0 is read through unchanged from the list.
        assertEquals(0, plugins.single { it.plugin.internalName == "Shahidwbas" }.plugin.status)
    }

    @Test
    fun whatDoesNotReadAsARepositoryGivesNull() = runBlocking {
        // A missing file gives null, and so does a plugin list read as if it were a repository.
        assertNull(RepositoryManager.parseRepository("$folder/missing.json"))
        assertNull(RepositoryManager.parseRepository("$folder/plugins.json"))
        assertNull(RepositoryManager.getRepoPlugins(RepositoryData(null, "none", "$folder/missing.json")))
    }
}
