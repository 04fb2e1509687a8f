package com.elvarex.cloudstream3.ui.wolf.quran

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.BehindTheGate
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.startScreen
import com.elvarex.cloudstream3.utils.UIHelper
import com.elvarex.cloudstream3.wolf.platform.WolfActivation
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** The Quran hub and reciter screens against the mp3quran and licence-platform stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class QuranScreensTest {
    @After
    fun end() = endScreens()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    private fun screen(): View = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.primaryNavigationFragment!!.requireView()

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the main looper until [shown] is on the screen (the catalog loads on a background thread). */
    private fun waitFor(shown: String) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (texts(screen()).any { shown in it }) return
            Thread.sleep(10)
        }
        throw AssertionError("\"$shown\" not shown; on screen: ${texts(screen())}")
    }

    private fun row(list: Int, text: String): View {
        val rows = screen().findViewById<RecyclerView>(list)
        return (0 until rows.childCount).map { rows.getChildAt(it) }.first { text in texts(it).joinToString() }
    }

    private fun section(name: String) {
        row(R.id.wolf_quran_sidebar, name).performClick()
        waitFor(name)
    }

    @Test
    fun hubSearchFavouriteReciterAndPlayRefusedForTheAccount() {
        StubServer.start()
        BehindTheGate.enter(app)
        activity = startScreen(MainActivity::class.java).get()
        UIHelper.navigate(activity, R.id.navigation_wolf_quran)

        // Settings, Catalog: update now (an earlier try without the stand-in holds automatic ones
        // back). Reciters then lists Maher Al Meaqli, who is only in the stand-in's catalog.
        waitFor("Continue")
        section("Settings")
        waitFor("Catalog")
        row(R.id.wolf_quran_list, "Catalog").performClick()
        section("Reciters")
        waitFor("Maher Al Meaqli")
        assertTrue(texts(screen()).contains("Saud Al-Shuraim"))

        // Search by an Arabic name, then by a Latin one; a long press favourites the reciter.
        section("Search")
        val search = screen().findViewById<EditText>(R.id.wolf_quran_search)
        search.setText("المعيقلي")
        waitFor("Maher Al Meaqli")
        search.setText("alafasy")
        waitFor("Mishary Alafasi")
        row(R.id.wolf_quran_list, "Mishary Alafasi").performLongClick()
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast())

        section("Favourites")
        waitFor("Favourite reciters")
        row(R.id.wolf_quran_list, "Mishary Alafasi").performClick()

        // The reciter's screen lists the surahs of the recitation.
        waitFor("Al-Fatihah")
        assertTrue(texts(screen()).containsAll(listOf("Mishary Alafasi", "Al-Baqarah", "★ Favourite reciter")))
        val surahs = screen().findViewById<RecyclerView>(R.id.wolf_quran_surahs).adapter!!
        assertEquals(114, surahs.itemCount)

        // The licence platform refuses the session: play is refused with the account problem.
        runBlocking { WolfActivation.validate(app) }
        screen().findViewById<View>(R.id.wolf_quran_reciter_play).performClick()
        assertEquals(app.getString(R.string.wolf_quran_problem_account), ShadowToast.getTextOfLatestToast())
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        assertEquals(R.id.navigation_wolf_quran_reciter, nav.currentDestination?.id)
    }
}
