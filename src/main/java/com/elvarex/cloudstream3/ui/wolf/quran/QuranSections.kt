/*
 * Turns the catalog and the saved local state into flat lists of header and entry rows for five
 * sections: continue listening, reciters, favorites, search and settings. rows is the single entry
 * point; each builder reads catalog lookups and QuranLibrary queries over state and returns a
 * fresh list without changing either. Entry ids are prefixed by section and group, so one reciter
 * can appear in several groups under distinct ids. When a progress record or favorite points at a
 * recording or reciter the catalog no longer resolves, a "gone" entry that keeps its removal
 * target is emitted instead of the row being dropped.
 */
package com.elvarex.cloudstream3.ui.wolf.quran

import android.content.Context
import android.text.format.DateUtils
import androidx.annotation.StringRes
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.quran.QuranCatalog
import com.elvarex.cloudstream3.contentlayer.quran.QuranLibrary
import com.elvarex.cloudstream3.contentlayer.quran.QuranLocalState
import com.elvarex.cloudstream3.contentlayer.quran.QuranMode
import com.elvarex.cloudstream3.contentlayer.quran.QuranProgress
import com.elvarex.cloudstream3.contentlayer.quran.QuranReciter
import com.elvarex.cloudstream3.contentlayer.quran.QuranSearch
import com.elvarex.cloudstream3.wolf.quran.QuranBackgrounds
import com.elvarex.cloudstream3.wolf.quran.QuranEngine
import com.elvarex.cloudstream3.wolf.quran.QuranStore
import java.text.Collator
import java.util.Locale

/**
 * Builds the rows for each section from the catalog and the local state.
 */
class QuranSections(private val ctx: Context, private val catalog: QuranCatalog, private val state: QuranLocalState) {

    /**
     * Chosen once at construction from QuranUi.arabic, so the alphabetical order of the reciter
     * list stays fixed for the lifetime of this instance.
     */
    private val collator: Collator =
        Collator.getInstance(if (QuranUi.arabic(ctx)) Locale("ar") else Locale.ENGLISH)

    /**
     * Spreads the varargs into getString so format placeholders in the resource are filled, as in
     * the recitation count.
     */
    private fun s(@StringRes id: Int, vararg args: Any): String = ctx.getString(id, *args)

    /**
     * query is read only by Search, and tv and refreshing only by Settings. The when has no else
     * branch, so every QuranSection value needs its own branch here.
     */
    fun rows(
        section: QuranSection,
        session: QuranEngine.Session?,
        query: String,
        tv: Boolean,
        refreshing: Boolean,
    ): List<QuranRow> = when (section) {
        QuranSection.Continue -> continueRows(session)
        QuranSection.Reciters -> reciterRows()
        QuranSection.Favorites -> favoriteRows()
        QuranSection.Search -> searchRows(query)
        QuranSection.Settings -> settingsRows(tv, refreshing)
    }

    // -- Continue --

    private fun continueRows(session: QuranEngine.Session?): List<QuranRow> {
        val rows = ArrayList<QuranRow>()
        // The now-playing row appears only with a live session. listOfNotNull drops a name the
        // catalog cannot resolve, so a missing recording leaves the subtitle as just the reciter
        // name. When paused, the badge shows pause bars and the meta shows the paused label
        // instead of the mode.
        if (session != null) {
            val rec = catalog.recording(session.recordingId)
            val reciter = catalog.reciter(session.reciterId)
            rows.add(QuranRow.Header("h-now", s(R.string.wolf_quran_now_playing)))
            rows.add(
                QuranRow.Entry(
                    id = "now",
                    badge = if (session.playing) "\u25b6" else "\u275a\u275a",
                    title = QuranUi.surahName(ctx, catalog, session.surah),
                    subtitle = listOfNotNull(reciter?.let { QuranUi.name(ctx, it) }, rec?.let { QuranUi.name(ctx, it) })
                        .joinToString(" \u00b7 "),
                    meta = if (session.playing) s(QuranUi.modeLabel(session.mode)) else s(R.string.wolf_quran_paused),
                    action = QuranAction.OpenPlayer,
                ),
            )
        }
        // The last session may be null when nothing has been played yet, and then no "last
        // session" group is added.
        val last = QuranLibrary.lastSession(state)
        // Skip the last session when it is the recording that is playing now.
        val lastOnly = if (last != null && session != null && last.recordingId == session.recordingId) null else last
        if (lastOnly != null) {
            rows.add(QuranRow.Header("h-last", s(R.string.wolf_quran_last_session)))
            rows.add(progressEntry(lastOnly))
        }
        // Excludes both the last-session recording and the playing recording, so neither is
        // repeated under the by-reciter header.
        val more = QuranLibrary.perReciter(state).filter { p ->
            p.recordingId != lastOnly?.recordingId && p.recordingId != session?.recordingId
        }
        if (more.isNotEmpty()) {
            rows.add(QuranRow.Header("h-more", s(R.string.wolf_quran_by_reciter)))
            more.forEach { rows.add(progressEntry(it)) }
        }
        return rows
    }

    /**
     * Builds one continue-listening row from a saved progress record. The id depends only on the
     * recording, so the same recording always maps to the same row id.
     */
    private fun progressEntry(p: QuranProgress): QuranRow.Entry {
        val rec = catalog.recording(p.recordingId)
        val reciter = catalog.reciter(p.reciterId)
        val reciterName = reciter?.let { QuranUi.name(ctx, it) }.orEmpty()
        // This branch is taken when the recording is absent or no longer lists the saved surah.
        // The title falls back to the surah name when the reciter is also unknown. The action is
        // null unless the reciter still resolves, but removeRecording is always kept.
        if (rec == null || !rec.has(p.surah)) {
            // The recording is missing or no longer contains this surah.
            return QuranRow.Entry(
                id = "p-${p.recordingId}",
                badge = "!",
                title = reciterName.ifEmpty { QuranUi.surahName(ctx, catalog, p.surah) },
                subtitle = s(R.string.wolf_quran_recording_gone),
                gone = true,
                action = reciter?.let { QuranAction.OpenReciter(it.id) },
                removeRecording = p.recordingId,
            )
        }
        val fav = QuranUi.surahFavorite(rec, p.surah)
        // Progress is in permille, computed in Long: 90000 ms of 360000 ms gives 90000*1000/360000
        // = 250. The result is clamped to 0..1000, so a position past the duration shows 1000.
        // When the duration is zero or unknown, progress is null.
        return QuranRow.Entry(
            id = "p-${p.recordingId}",
            badge = p.surah.toString(),
            title = QuranUi.surahName(ctx, catalog, p.surah),
            subtitle = "$reciterName \u00b7 ${QuranUi.name(ctx, rec)}",
            meta = positionText(p),
            progress = if (p.durationMs > 0) ((p.positionMs * 1000L) / p.durationMs).toInt().coerceIn(0, 1000) else null,
            favorite = QuranLibrary.isFavorite(state, fav.key),
            action = QuranAction.Play(rec.id, p.surah, p.positionMs),
            favoriteTarget = fav,
            removeRecording = p.recordingId,
        )
    }

    /**
     * A zero or negative position shows the start label. Otherwise it shows "position / duration"
     * when the duration is known, or the position alone.
     */
    private fun positionText(p: QuranProgress): String {
        if (p.positionMs <= 0) return s(R.string.wolf_quran_start)
        val pos = QuranUi.time(p.positionMs)
        return if (p.durationMs > 0) "$pos / ${QuranUi.time(p.durationMs)}" else pos
    }

    // -- Reciters --

    private fun reciterRows(): List<QuranRow> {
        val all = catalog.reciters
        // Ranked reciters go only into the featured group, in ascending rank order. The unranked
        // rest are sorted by their localized display name through the collator.
        val featured = all.filter { it.featuredRank != null }.sortedBy { it.featuredRank }
        val rest = all.filter { it.featuredRank == null }
            .sortedWith { a, b -> collator.compare(QuranUi.name(ctx, a), QuranUi.name(ctx, b)) }

        val rows = ArrayList<QuranRow>()
        if (featured.isNotEmpty()) {
            rows.add(QuranRow.Header("h-featured", s(R.string.wolf_quran_featured)))
            featured.forEach { rows.add(reciterEntry(it, "f")) }
        }
        // The "all reciters" header is added even when every reciter is featured and rest is
        // empty.
        rows.add(QuranRow.Header("h-all", s(R.string.wolf_quran_all_reciters)))
        rest.forEach { rows.add(reciterEntry(it, "a")) }
        return rows
    }

    /**
     * group is one letter per caller ("f", "a", "v", "s") that keeps row ids unique across the
     * sections sharing this builder.
     */
    private fun reciterEntry(r: QuranReciter, group: String): QuranRow.Entry {
        val name = QuranUi.name(ctx, r)
        // The recording covering the most surahs stands for the reciter in the availability text.
        val repr = r.recordings.maxBy { it.surahs.size }
        val fav = QuranUi.reciterFavorite(r)
        val count = r.recordings.size
        return QuranRow.Entry(
            id = "r$group-${r.id}",
            badge = QuranUi.initials(name),
            title = name,
            subtitle = if (count > 1) {
                "${QuranUi.availability(ctx, repr)} \u00b7 ${s(R.string.wolf_quran_recitation_count, count)}"
            } else {
                // With a single recording, the count suffix is left out and only its availability
                // is shown.
                QuranUi.availability(ctx, repr)
            },
            favorite = QuranLibrary.isFavorite(state, fav.key),
            compact = true,
            action = QuranAction.OpenReciter(r.id),
            favoriteTarget = fav,
        )
    }

    // -- Favorites --

    private fun favoriteRows(): List<QuranRow> {
        // Favorites are grouped by their kind string in the order reciter, recording, surah.
        // Within each group they keep the order activeFavorites returns. A kind outside these
        // three gets no row.
        val active = QuranLibrary.activeFavorites(state)
        val rows = ArrayList<QuranRow>()

        // A favorite whose target is missing from the catalog still gets a row, marked as gone.
        val reciters = active.filter { it.kind == "reciter" }
        if (reciters.isNotEmpty()) {
            rows.add(QuranRow.Header("h-fr", s(R.string.wolf_quran_fav_reciters)))
            reciters.forEach { f ->
                val reciter = catalog.reciter(f.reciterId)
                // An unresolved reciter gets a placeholder with an em dash title and no action. It
                // keeps favoriteTarget so the favorite can still be acted on.
                val entry = reciter?.let { reciterEntry(it, "v") } ?: QuranRow.Entry(
                    id = "rv-${f.reciterId}", badge = "!", title = "\u2014",
                    subtitle = s(R.string.wolf_quran_recording_gone), gone = true, favoriteTarget = f,
                )
                rows.add(entry)
            }
        }

        val recordings = active.filter { it.kind == "recording" }
        if (recordings.isNotEmpty()) {
            rows.add(QuranRow.Header("h-fm", s(R.string.wolf_quran_fav_recitations)))
            recordings.forEach { f ->
                val rec = f.recordingId?.let { catalog.recording(it) }
                val reciter = catalog.reciter(f.reciterId)
                val reciterName = reciter?.let { QuranUi.name(ctx, it) }.orEmpty()
                rows.add(
                    if (rec == null) {
                        QuranRow.Entry(
                            id = "fm-${f.recordingId}", badge = "!",
                            title = reciterName.ifEmpty { "\u2014" },
                            subtitle = s(R.string.wolf_quran_recording_gone), gone = true, favoriteTarget = f,
                        )
                    } else {
                        // The badge is built from the reciter's initials, and reciterName is empty
                        // when the reciter is not in the catalog.
                        QuranRow.Entry(
                            id = "fm-${rec.id}", badge = QuranUi.initials(reciterName),
                            title = QuranUi.name(ctx, rec),
                            subtitle = "$reciterName \u00b7 ${QuranUi.availability(ctx, rec)}",
                            favorite = true,
                            action = QuranAction.OpenReciter(rec.reciterId, rec.id),
                            favoriteTarget = f,
                        )
                    },
                )
            }
        }

        val surahs = active.filter { it.kind == "surah" }
        if (surahs.isNotEmpty()) {
            rows.add(QuranRow.Header("h-fs", s(R.string.wolf_quran_fav_surahs)))
            surahs.forEach { f ->
                val rec = f.recordingId?.let { catalog.recording(it) }
                val surah = f.surah
                // A surah favorite that carries no surah number is skipped entirely, with no row.
                if (surah == null) return@forEach
                val reciter = catalog.reciter(f.reciterId)
                val reciterName = reciter?.let { QuranUi.name(ctx, it) }.orEmpty()
                // The resume position is displayed only if it is truly recorded for this
                // same surah and recording (otherwise the favourite starts from the beginning).
                val progress = rec?.let { QuranLibrary.progressOf(state, it.id) }?.takeIf { it.surah == surah }
                rows.add(
                    if (rec == null || !rec.has(surah)) {
                        QuranRow.Entry(
                            id = "fs-${f.key}", badge = surah.toString(),
                            title = QuranUi.surahName(ctx, catalog, surah),
                            subtitle = s(R.string.wolf_quran_recording_gone), gone = true, favoriteTarget = f,
                        )
                    } else {
                        QuranRow.Entry(
                            id = "fs-${f.key}", badge = surah.toString(),
                            title = QuranUi.surahName(ctx, catalog, surah),
                            subtitle = "$reciterName \u00b7 ${QuranUi.name(ctx, rec)}",
                            meta = progress?.let { positionText(it) },
                            favorite = true,
                            action = QuranAction.Play(rec.id, surah, progress?.positionMs ?: 0L),
                            favoriteTarget = f,
                        )
                    },
                )
            }
        }
        return rows
    }

    // -- Search --

    private fun searchRows(query: String): List<QuranRow> {
        // An empty or whitespace-only query returns no rows without calling the search. Otherwise
        // the groups follow in the order surahs, reciters, recordings, and each header is added
        // only if its group has results.
        if (query.isBlank()) return emptyList()
        val results = QuranSearch.search(catalog, query)
        val rows = ArrayList<QuranRow>()
        if (results.surahs.isNotEmpty()) {
            rows.add(QuranRow.Header("h-ss", s(R.string.wolf_quran_surahs)))
            results.surahs.forEach { sur ->
                rows.add(
                    QuranRow.Entry(
                        id = "ss-${sur.number}",
                        badge = sur.number.toString(),
                        title = QuranUi.name(ctx, sur),
                        subtitle = s(if (sur.makki) R.string.wolf_quran_makki else R.string.wolf_quran_madani),
                        action = QuranAction.PickReciter(sur.number),
                    ),
                )
            }
        }
        if (results.reciters.isNotEmpty()) {
            rows.add(QuranRow.Header("h-sr", s(R.string.wolf_quran_reciters)))
            results.reciters.forEach { rows.add(reciterEntry(it, "s")) }
        }
        if (results.recordings.isNotEmpty()) {
            rows.add(QuranRow.Header("h-sm", s(R.string.wolf_quran_recitations)))
            results.recordings.forEach { rec ->
                val reciter = catalog.reciter(rec.reciterId)
                val reciterName = reciter?.let { QuranUi.name(ctx, it) }.orEmpty()
                rows.add(
                    QuranRow.Entry(
                        id = "sm-${rec.id}",
                        badge = QuranUi.initials(reciterName),
                        title = QuranUi.name(ctx, rec),
                        subtitle = "$reciterName \u00b7 ${QuranUi.availability(ctx, rec)}",
                        favorite = QuranLibrary.isFavorite(state, QuranLibrary.recordingKey(rec.id)),
                        action = QuranAction.OpenReciter(rec.reciterId, rec.id),
                        favoriteTarget = QuranUi.recordingFavorite(rec),
                    ),
                )
            }
        }
        return rows
    }

    // -- Settings --

    private fun settingsRows(tv: Boolean, refreshing: Boolean): List<QuranRow> {
        // An unrecognized stored mode falls back to COMPLETE. An unknown background key falls back
        // to the first entry in QuranBackgrounds.all.
        val mode = QuranMode.of(state.settings.mode) ?: QuranMode.COMPLETE
        val bg = QuranBackgrounds.all.firstOrNull { it.key == state.settings.background } ?: QuranBackgrounds.all.first()
        // A refresh in progress takes precedence over the timestamp. A positive fetchedAt is shown
        // relative to now at minute resolution, for example "5 minutes ago". Zero or a negative
        // value shows the bundled-catalog text.
        val updated = if (refreshing) {
            s(R.string.wolf_quran_refreshing)
        } else if (catalog.fetchedAt > 0) {
            s(
                R.string.wolf_quran_catalog_updated,
                DateUtils.getRelativeTimeSpanString(catalog.fetchedAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString(),
            )
        } else {
            s(R.string.wolf_quran_catalog_bundled)
        }
        val rows = ArrayList<QuranRow>()
        // The settings rows share QuranAction.Setting and are told apart only by the key string
        // passed to it.
        rows.add(
            QuranRow.Entry(
                id = "set-mode", badge = "\u25c9",
                title = s(R.string.wolf_quran_default_mode),
                subtitle = "${s(QuranUi.modeLabel(mode))} \u00b7 ${s(QuranUi.modeHint(mode))}",
                action = QuranAction.Setting("mode"),
            ),
        )
        rows.add(
            QuranRow.Entry(
                id = "set-bg", badge = "\u25a3",
                title = s(R.string.wolf_quran_background),
                subtitle = s(bg.label),
                action = QuranAction.Setting("background"),
            ),
        )
        // The dim row exists only on TV. Its on/off value is read from QuranStore through ctx, not
        // from state.settings.
        if (tv) rows.add(
            QuranRow.Entry(
                id = "set-dim", badge = "\u25d0",
                title = s(R.string.wolf_quran_tv_dim),
                subtitle = s(if (QuranStore.tvDim(ctx)) R.string.wolf_quran_on else R.string.wolf_quran_off),
                action = QuranAction.Setting("dim"),
            ),
        )
        // The subtitle shows the reciter, recording and complete-recording counts, then a newline,
        // then the update line computed above.
        rows.add(
            QuranRow.Entry(
                id = "set-catalog", badge = "\u21bb",
                title = s(R.string.wolf_quran_catalog),
                subtitle = s(R.string.wolf_quran_catalog_info, catalog.reciters.size, catalog.recordingCount, catalog.completeRecordingCount) + "\n" + updated,
                action = QuranAction.Setting("refresh"),
            ),
        )
        // The about row has no action, so it only displays the source note.
        rows.add(
            QuranRow.Entry(
                id = "set-about", badge = "\u24d8",
                title = s(R.string.wolf_quran_about),
                subtitle = s(R.string.wolf_quran_source_note),
            ),
        )
        return rows
    }
}
