package com.elvarex.cloudstream3.ui.wolf.quran

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.quran.QuranCatalog
import com.elvarex.cloudstream3.contentlayer.quran.QuranFavorite
import com.elvarex.cloudstream3.contentlayer.quran.QuranLibrary
import com.elvarex.cloudstream3.contentlayer.quran.QuranMode
import com.elvarex.cloudstream3.contentlayer.quran.QuranReciter
import com.elvarex.cloudstream3.contentlayer.quran.QuranRecording
import com.elvarex.cloudstream3.contentlayer.quran.QuranSurah
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.utils.UIHelper
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformStore
import com.elvarex.cloudstream3.wolf.quran.QuranEngine
import com.elvarex.cloudstream3.wolf.quran.QuranStore
import com.elvarex.cloudstream3.wolf.quran.QuranSync

/**
 * Shared helpers for the Quran screens: localized names, the playback mode from the saved
 * settings, navigation, the reciter picker and favorites.
 */
object QuranUi {

    /** Most recordings offered in the reciter picker. */
    private const val MAX_PICK = 30

    /** True when the app is set to Arabic. */
    fun arabic(context: Context): Boolean = AnimeTvLanguage.isArabic(context)

    /**
     * Returns only the field for the current language, with no fallback to the other one, so
     * callers must handle null.
     */
    fun name(context: Context, reciter: QuranReciter): String =
        if (arabic(context)) reciter.nameAr else reciter.nameEn

    fun name(context: Context, surah: QuranSurah): String =
        if (arabic(context)) surah.nameAr else surah.nameEn

    fun name(context: Context, recording: QuranRecording): String =
        if (arabic(context)) recording.nameAr else recording.nameEn

    /** Localized surah name, or a numbered label when the catalog has none. */
    fun surahName(context: Context, catalog: QuranCatalog?, number: Int): String {
        // The numbered label is used when the catalog is null, lacks this surah, or has no name in
        // the current language.
        val named = catalog?.surah(number)?.let { name(context, it) }
        return named ?: context.getString(R.string.wolf_quran_surah_label, number.toString())
    }

    /** Up to two upper-case initials for an avatar placeholder, or a bullet when there are none. */
    fun initials(name: String): String =
        name.split(' ', '-').filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.take(1) }.uppercase().ifEmpty { "•" }

    /** Readable "complete" / "partial" wording for a recording's coverage. */
    fun availability(context: Context, recording: QuranRecording): String =
        if (recording.isComplete) context.getString(R.string.wolf_quran_complete)
        else context.getString(R.string.wolf_quran_partial, recording.surahs.size)

    /** A duration in milliseconds as m:ss, or h:mm:ss from one hour on. */
    fun time(ms: Long): String {
        // Negative durations clamp to 0:00. For example, 3_725_000 ms gives total 3725 s, h=1,
        // m=2, s=5, so "1:02:05". 65_000 ms gives "1:05".
        val total = ms.coerceAtLeast(0) / 1_000
        val h = total / 3_600
        val m = (total % 3_600) / 60
        val s = total % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s)
        else String.format("%d:%02d", m, s)
    }

    /** Human wording for a mode, or for the settings explanation of that mode. */
    fun modeLabel(mode: QuranMode): Int = when (mode) {
        QuranMode.SINGLE -> R.string.wolf_quran_mode_single
        QuranMode.REPEAT -> R.string.wolf_quran_mode_repeat
        QuranMode.COMPLETE -> R.string.wolf_quran_mode_complete
        QuranMode.CONTINUOUS -> R.string.wolf_quran_mode_continuous
    }

    fun modeHint(mode: QuranMode): Int = when (mode) {
        QuranMode.SINGLE -> R.string.wolf_quran_mode_single_hint
        QuranMode.REPEAT -> R.string.wolf_quran_mode_repeat_hint
        QuranMode.COMPLETE -> R.string.wolf_quran_mode_complete_hint
        QuranMode.CONTINUOUS -> R.string.wolf_quran_mode_continuous_hint
    }

    fun problemText(problem: QuranEngine.Problem): Int = when (problem) {
        QuranEngine.Problem.NETWORK -> R.string.wolf_quran_problem_network
        QuranEngine.Problem.MISSING -> R.string.wolf_quran_problem_missing
        QuranEngine.Problem.DECODER -> R.string.wolf_quran_problem_decoder
        QuranEngine.Problem.ACCOUNT -> R.string.wolf_quran_problem_account
        QuranEngine.Problem.OTHER -> R.string.wolf_quran_problem_other
    }

    /** The mode chosen in settings, or COMPLETE when none is saved. */
    fun defaultMode(context: Context): QuranMode =
        QuranMode.of(QuranStore.state(context).settings.mode) ?: QuranMode.COMPLETE

    /** Start [recording] and open the player. Reports a problem rather than failing silently. */
    fun play(activity: FragmentActivity?, recording: QuranRecording, surah: Int, startMs: Long) {
        // With no activity nothing happens, not even a toast.
        if (activity == null) return
        val problem = QuranEngine.play(activity, recording, surah, startMs, defaultMode(activity))
        // The player only opens when the engine accepted the request, so a failure leaves the user
        // where they were.
        if (problem != null) {
            Toast.makeText(activity, problemText(problem), Toast.LENGTH_LONG).show()
            return
        }
        openPlayer(activity)
    }

    /** Navigate to the player unless it is already the current destination. */
    fun openPlayer(activity: FragmentActivity) {
        // If the host is missing or is not a NavHostFragment, the destination id is null and
        // navigation still happens.
        val nav = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
            ?.let { it as? NavHostFragment }
        // Skipping this when already on the player avoids stacking a second player screen on top
        // of itself.
        if (nav?.navController?.currentDestination?.id != R.id.navigation_wolf_quran_player) {
            UIHelper.navigate(activity, R.id.navigation_wolf_quran_player)
        }
    }

    /** Open a reciter's screen, optionally starting on one of their recordings. */
    fun openReciter(activity: FragmentActivity?, reciterId: Int, recordingId: Int? = null) {
        activity ?: return
        // A null recording is sent as 0, so the bundle always carries an Int under both keys.
        UIHelper.navigate(
            activity,
            R.id.navigation_wolf_quran_reciter,
            bundleOf(
                "wolf_quran_reciter" to reciterId,
                "wolf_quran_recording" to (recordingId ?: 0),
            ),
        )
    }

    /**
     * Let the listener choose who reads a surah. Lists the recordings that actually contain it,
     * starting with the ones they already know — their history, then their favorites, then the
     * featured reciters.
     */
    fun pickReciter(activity: FragmentActivity, catalog: QuranCatalog, surah: Int, exclude: Int? = null) {
        val state = QuranStore.state(activity)
        val ordered = ArrayList<QuranRecording>()

        // Recently played, then favourites: the people the listener already knows.
        val recent = QuranLibrary.lastSession(state)
        // The recent recording is added without a surah check. The filter below drops it if it
        // lacks this surah.
        if (recent != null) catalog.recording(recent.recordingId)?.let { ordered += it }
        QuranLibrary.activeFavorites(state).forEach { fav ->
            fav.recordingId?.let { rec -> catalog.recording(rec)?.let { ordered += it } }
            // A reciter favorite contributes only that reciter's first recording containing the
            // surah.
            if (fav.kind == "reciter") {
                catalog.reciter(fav.reciterId)?.recordings
                    ?.firstOrNull { it.has(surah) }
                    ?.let { ordered += it }
            }
        }
        // Then the featured reciters, in rank order.
        catalog.reciters.filter { it.featuredRank != null }
            .sortedBy { it.featuredRank }
            .forEach { r -> r.recordings.firstOrNull { it.has(surah) }?.let { ordered += it } }

        // Order decides priority here. distinctBy keeps the first occurrence, so history beats
        // favorites beats featured. The cap of 30 applies only after removing the excluded id and
        // recordings without the surah.
        val candidates = ordered
            .filter { it.has(surah) }
            .filter { exclude == null || it.id != exclude }
            .distinctBy { it.id }
            .take(MAX_PICK)

        // With nothing to offer, no dialog and no message are shown.
        if (candidates.isEmpty()) return

        val labels = candidates.map { rec ->
            val who = catalog.reciter(rec.reciterId)?.let { name(activity, it) }.orEmpty()
            "$who · ${name(activity, rec)}"
        }
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.wolf_quran_choose_reciter) + " · " + surahName(activity, catalog, surah))
            .setItems(labels.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                // which indexes labels, which were built from candidates in the same order.
                val picked = candidates[which]
                // Resume this reciter's own place in the surah if there is one; otherwise start clean.
                val resume = QuranLibrary.progressOf(state, picked.id)
                    ?.takeIf { it.surah == surah }?.positionMs ?: 0L
                // Saved progress is reused only when it is for this same surah. Otherwise playback
                // starts at 0.
                play(activity, picked, surah, resume)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // --- Favorites --------------------------------------------------------------------------

    fun reciterFavorite(reciter: QuranReciter): QuranFavorite = QuranFavorite(
        key = QuranLibrary.reciterKey(reciter.id), kind = "reciter", reciterId = reciter.id,
        recordingId = null, surah = null, addedAt = 0, updatedAt = 0,
    )

    /**
     * Zero timestamps are placeholders. toggleFavorite passes the real time to setFavorite.
     */
    fun recordingFavorite(recording: QuranRecording): QuranFavorite = QuranFavorite(
        key = QuranLibrary.recordingKey(recording.id), kind = "recording",
        reciterId = recording.reciterId, recordingId = recording.id, surah = null,
        addedAt = 0, updatedAt = 0,
    )

    fun surahFavorite(recording: QuranRecording, surah: Int): QuranFavorite = QuranFavorite(
        key = QuranLibrary.surahKey(recording.id, surah), kind = "surah",
        reciterId = recording.reciterId, recordingId = recording.id, surah = surah,
        addedAt = 0, updatedAt = 0,
    )

    /** Toggle a favorite and return the new state, queueing it to the account. */
    fun toggleFavorite(context: Context, favorite: QuranFavorite, toast: Boolean = true): Boolean {
        // Prefers the platform's trusted time and falls back to the device clock when it has none.
        val now = WolfPlatformStore.trustedNow(context) ?: System.currentTimeMillis()
        // The new state is the inverse of what is stored for this key, read before the update is
        // applied.
        val on = !QuranLibrary.isFavorite(QuranStore.state(context), favorite.key)
        QuranStore.update(context) { QuranLibrary.setFavorite(it, favorite, on, now) }
        // The account sync is requested after the local change, so the stored state is already
        // updated when it runs.
        QuranSync.flushSoon(context)
        if (toast) Toast.makeText(
            context,
            if (on) R.string.wolf_quran_added else R.string.wolf_quran_removed,
            Toast.LENGTH_SHORT,
        ).show()
        return on
    }

    /** The first attached child of [list] whose tag equals [key], if any. */
    fun findView(list: RecyclerView, key: String?): View? {
        // Only currently attached children are searched. A row scrolled out of view returns null.
        key ?: return null
        for (i in 0 until list.childCount) {
            val child = list.getChildAt(i)
            if (child.tag == key) return child
        }
        return null
    }
}
