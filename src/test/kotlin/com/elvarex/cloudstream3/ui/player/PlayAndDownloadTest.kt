/*
 * Exercises playback and download through GeneratorPlayer, FallbackRepoLinkGenerator and the
 * download managers, on a 1280 by 800 dp screen. episode builds a ResultEpisode from one named
 * API's search and details under an id the caller picks. play wraps that episode in a generator
 * and opens the player, and details opens the AnimeTv details screen for a searched title. The
 * tests cover falling back from a source with no links, a next-episode plan made for another
 * episode, and stored player preferences. They also cover a download through listing, offline play
 * and deletion, HLS playback to the end, and cancelling a queued download. Each test uses its own
 * episode id, all under series 900, so stored records do not collide.
 */
package com.elvarex.cloudstream3.ui.player

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.settleLooper
import com.elvarex.cloudstream3.BehindTheGate
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.adapter.MainApiContentProvider
import com.elvarex.cloudstream3.contentlayer.model.ProviderContentRef
import com.elvarex.cloudstream3.startScreen
import com.elvarex.cloudstream3.ui.contentlayer.FallbackRepoLinkGenerator
import com.elvarex.cloudstream3.ui.contentlayer.UnifiedContentHolder
import com.elvarex.cloudstream3.ui.result.ResultEpisode
import com.elvarex.cloudstream3.ui.wolf.WolfSourceHealth
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.elvarex.cloudstream3.utils.UIHelper
import com.elvarex.cloudstream3.utils.downloader.DownloadObjects
import com.elvarex.cloudstream3.utils.downloader.DownloadQueueManager
import com.elvarex.cloudstream3.utils.downloader.VideoDownloadManager
import com.elvarex.cloudstream3.utils.downloader.VideoDownloadManager.DownloadType
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/** Playing and downloading stand-in episodes (Dream House, Forest Knights) behind the gate, as the screens do. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class PlayAndDownloadTest {
    @After
    fun end() = endScreens()

    private lateinit var activity: MainActivity
    /**
     * A getter, so the nav host is looked up again on each use.
     */
    private val host get() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    private fun screen() = host.childFragmentManager.primaryNavigationFragment!!

    @Before
    fun open() {
        StubServer.start()
        BehindTheGate.enter(RuntimeEnvironment.getApplication())
        activity = startScreen(MainActivity::class.java).get()
    }

    /**
     * Passes 600 as settleLooper's first argument for every wait in this class.
     */
    private fun settle(until: () -> Boolean) = settleLooper(600, until = until)

    /** The first episode of Dream House on [source], as the details screen hands it on. */
    private fun episode(source: String, id: Int): ResultEpisode = runBlocking {
        // withLock guards the shared API list while last picks the last API registered under that
        // name; last throws if none matches.
        val provider = MainApiContentProvider(APIHolder.apis.withLock { APIHolder.apis.last { it.name == source } })
        // The first search hit of any kind is taken.
        val hit = provider.searchAllKinds("بيت الأحلام").first()
        // The first episode's data is used; !! fails the test if details returns null.
        val data = provider.details(ProviderContentRef(provider.providerId, source, hit.url))!!.episodes.first().data
        // Season 1, episode 1, named E1 under series 900; copy replaces the id so each test's
        // resume and download records are keyed apart.
        FallbackRepoLinkGenerator.toResultEpisode("Dream House", source, data, 1, 1, "E1", null, 0, 900, TvType.TvSeries)
            .copy(id = id)
    }

    private fun player() = screen() as GeneratorPlayer

    /** Opens the player on DimaKids' Dream House S1E1 under [id] (series 900). */
    private fun play(id: Int): PlayerView {
        UIHelper.navigate(activity, R.id.global_to_navigation_player,
            GeneratorPlayer.newInstance(FallbackRepoLinkGenerator(listOf(episode("DimaKids", id))), 0))
        // The player is ready once it is on top, its status is empty and its view exists.
        settle { screen() is GeneratorPlayer && player().status.isEmpty() && player().view != null }
        return player().requireView().findViewById(R.id.player_view)
    }

    @Test
    fun aSourceWithoutLinksFallsBackAndThePlayerSavesTheResumePoint() {
        // The dead episode and the working one share id 901, so the resume point below is stored
        // under 901 whichever source plays.
        val dead = FallbackRepoLinkGenerator.toResultEpisode("Dream House", "TopCinema",
            "https://web.topcinema.io/no-such-page/", 1, 1, "E1", null, 0, 900, TvType.TvSeries).copy(id = 901)
        val generator = FallbackRepoLinkGenerator(listOf(dead, episode("DimaKids", 901)))
        UIHelper.navigate(activity, R.id.global_to_navigation_player, GeneratorPlayer.newInstance(generator, 0))
        settle { screen() is GeneratorPlayer && player().status.isEmpty() && player().view != null }
        // The source with no links is listed in WolfSourceHealth.recentlyFailed, and the generator
        // has no fallback left once it has moved to the second episode.
        assertTrue("TopCinema" in WolfSourceHealth.recentlyFailed() && !generator.hasFallbackProvider())

        player().savePosition()
        // Resume is recorded twice: a view position for 901 with a positive duration, and 901 as
        // series 900's last-watched episode.
        assertTrue(DataStoreHelper.getViewPos(901)!!.duration > 0)
        assertEquals(901, DataStoreHelper.getLastWatched(900)!!.episodeId)
    }

    @Test
    fun aPlanMadeForAnotherEpisodeOffersNoNext() {
        // An earlier play of S1E3 planned "next: episode 4"; S1E1 plays to its end.
        DataStoreHelper.setNextPlan(900, DataStoreHelper.NextPlan(listOf(903), DataStoreHelper.EpisodeRef(904, 4, 1)))
        // 905 is neither in the plan's list nor the plan's next episode, so the plan must not
        // apply to it.
        val view = play(905)
        // Waits for playback to end, the point where a next button would appear.
        settle { view.player!!.playbackState == Player.STATE_ENDED }
        assertFalse(player().requireView().findViewById<View>(R.id.player_next).isVisible)
    }

    @Test
    fun theStoredPlayerSettingsShapeThePlayerBuilt() {
        // commit writes the preferences synchronously, before play builds the player that reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("player_start_paused", true)
            .putBoolean("player_speed", false).commit()
        val view = play(906)
        // A paused start leaves playWhenReady false.
        assertFalse(view.player!!.playWhenReady)
        assertFalse(view.player!!.isCommandAvailable(Player.COMMAND_SET_SPEED_AND_PITCH))
    }

    @Test
    fun aDownloadGoesPendingDownloadingDoneThenListsPlaysOfflineAndDeletes() {
        val statuses = ArrayList<DownloadType>()
        var progress = 0
        // The listeners keep only id 902; statuses is guarded with synchronized since events may
        // arrive off the main thread.
        VideoDownloadManager.downloadStatusEvent += { (id, type) -> if (id == 902) synchronized(statuses) { statuses += type } }
        VideoDownloadManager.downloadProgressEvent += { if (it.first == 902) progress++ }
        DownloadQueueManager.addToQueue(DownloadObjects.DownloadQueueItem(episode("DimaKids", 902), false, "Dream House",
            TvType.TvSeries, null, "DimaKids", 900, "https://dimakids.example/").toWrapper())
        settle { VideoDownloadManager.downloadStatus[902] == DownloadType.IsDone }
        // The statuses must arrive in exactly this order with no repeats.
        assertEquals(listOf(DownloadType.IsPending, DownloadType.IsDownloading, DownloadType.IsDone), synchronized(statuses) { statuses.toList() })
        assertTrue(progress > 0)
        val file = File(VideoDownloadManager.getDownloadFileInfo(activity, 902)!!.path.path!!)
        // The file must hold more than 1 KiB and sit under the app's internal files directory.
        assertTrue(file.length() > 1024 && file.path.startsWith(activity.filesDir.path))

        UIHelper.navigate(activity, R.id.navigation_animetv_downloads)
        val list = { screen().requireView().findViewById<RecyclerView>(R.id.animetv_downloads_list) }
        // The safe call lets the wait go on while the album card is not yet bound.
        settle { list().findViewById<TextView>(R.id.animetv_dl_album_title)?.text == "Dream House" }
        list().findViewById<View>(R.id.animetv_dl_album_card).performClick()
        settle { list().findViewById<View>(R.id.animetv_dl_play_area) != null }
        list().findViewById<View>(R.id.animetv_dl_play_area).performClick()
        settle { screen() is GeneratorPlayer && player().status.isEmpty() && player().view != null }

        // Back leaves the player for the downloads list, where the delete control is then awaited.
        activity.onBackPressedDispatcher.onBackPressed()
        settle { list().findViewById<View>(R.id.animetv_dl_delete) != null }
        list().findViewById<View>(R.id.animetv_dl_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { !file.exists() }
        // After deletion no file info remains for 902.
        assertNull(VideoDownloadManager.getDownloadFileInfo(activity, 902))
    }

    /** Opens the details of [query]'s title of [kind] as search finds it (held by [source] alone, if given); gives its episodes. */
    private fun details(query: String, kind: MediaKind, source: String? = null): () -> RecyclerView {
        val title = runBlocking {
            ContentLayerBootstrap.syncFromCloudStream("test")
            ContentLayerBootstrap.searchService.searchGroupedProgressive(query).last()
                .result.byKind[kind].orEmpty().single { it.titles.display == query }
        }
        // When a source is given, the title must come from that source alone, so playback can only
        // use it.
        if (source != null) assertEquals(listOf(source), title.providers.map { it.providerName })
        UIHelper.navigate(activity, R.id.navigation_animetv_details,
            bundleOf("unified_content_key" to UnifiedContentHolder.put(title)))
        val episodes = { screen().requireView().findViewById<RecyclerView>(R.id.animetv_details_episodes) }
        // More than two rows, since the cancel test below uses rows 0 to 2.
        settle { episodes().childCount > 2 }
        return episodes
    }

    @Test
    fun aReCloudEpisodePlaysItsHlsStreamToTheEnd() {
        val episodes = details("Forest Knights", MediaKind.Anime, "ReCloud")
        episodes().getChildAt(0).findViewById<View>(R.id.animetv_ep_play_area).performClick()
        val exo = { (screen() as GeneratorPlayer).requireView().findViewById<PlayerView>(R.id.player_view).player!! }
        settle { screen() is GeneratorPlayer && exo().playbackState == Player.STATE_ENDED }
        assertEquals("", player().status)
        // The first format of the first track group must be raw audio.
        assertEquals(MimeTypes.AUDIO_RAW, exo().currentTracks.groups.first().getTrackFormat(0).sampleMimeType)
    }

    @Test
    fun cancellingAWaitingDownloadOnTheDetailsScreenKeepsItFromDownloadingAndLeavesNoFile() {
        val episodes = details("بيت الأحلام", MediaKind.TvSeries)
        val button = { row: Int -> episodes().getChildAt(row).findViewById<View>(R.id.animetv_ep_download) }
        val started = ArrayList<Int>()
        // Records every id that reaches IsDownloading; the listener is never removed.
        VideoDownloadManager.downloadStatusEvent += { (id, type) -> if (type == DownloadType.IsDownloading) synchronized(started) { started += id } }
        // E1, E2 and E3 from the automatic source: E3 waits behind the other two, and is cancelled there.
        val cancel = activity.getString(R.string.animetv_cancel_download)
        // For each row: tap download, pick the chooser's first item, then wait until the button's
        // description switches to cancel.
        for (row in 0..2) {
            button(row).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
            settle { button(row).contentDescription == cancel }
        }
        // The last queue entry is E3's, added last and still waiting behind the first two.
        val waiting = DownloadQueueManager.queue.value.last().id
        // Tapping a queued item's button asks for confirmation before it is cancelled.
        button(2).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the queue to drain and for E3's button to offer download again.
        settle { DownloadQueueManager.queue.value.isEmpty() && button(2).contentDescription == activity.getString(R.string.animetv_download) }
        // E1 and E2 ran; E3 never started.
        assertEquals(listOf(false, false), synchronized(started) { started.map { it == waiting } })
        // Only two files are found anywhere under filesDir/Download.
        assertEquals(2, File(activity.filesDir, "Download").walk().count { it.isFile })
        assertNull(VideoDownloadManager.getDownloadFileInfo(activity, waiting))
    }
}
