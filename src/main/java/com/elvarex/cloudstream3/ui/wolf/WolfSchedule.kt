package com.elvarex.cloudstream3.ui.wolf

import android.content.Context
import android.text.format.DateFormat
import androidx.core.os.ConfigurationCompat
import com.elvarex.api.Log
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.ContentLayerBootstrap
import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import com.elvarex.cloudstream3.contentlayer.schedule.ScheduleService
import com.elvarex.cloudstream3.contentlayer.schedule.ScheduleTitle
import com.elvarex.cloudstream3.contentlayer.schedule.UpcomingEpisode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.io.File
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Application shell around the Content Layer's [ScheduleService].
 *
 * Builds schedule titles, rate-limits refreshes, persists the service's cache
 * to a file and renders upcoming-episode facts in the user's locale and time
 * zone.
 */
object WolfSchedule {

    private const val TAG = "WOLF.Schedule"
    private const val FILE = "wolf_schedule.json"

    /** The same set of titles is not re-checked more often than this unless forced. */
    private const val RECHECK_MS = 60L * 1000L

    internal val service: ScheduleService
        get() = ContentLayerBootstrap.schedule

    @Volatile private var restored = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val lastChecked = HashMap<String, Long>()

    /** Binds the service's persisted cache. Idempotent. */
    @Synchronized
    fun restore(context: Context) {
        if (restored) return
        restored = true
        val appContext = context.applicationContext
        val file = File(appContext.filesDir, FILE)
        val started = System.currentTimeMillis()
        val text = try {
            if (file.exists()) file.readText() else null
        } catch (error: Throwable) {
            Log.w(TAG, "Read failed: ${error.message}")
            null
        }
        service.restore(text)
        Log.i(TAG, "Restored bytes=${text?.length ?: 0} " +
            "ms=${System.currentTimeMillis() - started}")
    }

    /**
     * Build neutral identity + product evidence. `singleVideo` is the
     * cheap signal visible on the supplied catalogue object.
     */
    fun titleOf(
        content: UnifiedContent,
        extraTitles: List<String> = emptyList(),
        year: Int? = content.year,
        anilistId: Int? = content.externalIds.anilistId,
        imdbId: String? = content.externalIds.imdbId,
        country: String? = null,
        singleVideo: Boolean = false,
    ): ScheduleTitle {
        val classic = runCatching {
            ContentLayerBootstrap.cartoonCatalog.isClassic(content)
        }.getOrDefault(false)
        val oneShot = singleVideo ||
            content.form != null ||
            content.providers.any { WolfRegional.isPlay(it.url) }
        return ScheduleTitle.of(content, extraTitles, year, anilistId, imdbId,
            country, classic, oneShot)
    }

    fun upcoming(title: ScheduleTitle): UpcomingEpisode? = service.upcoming(title)

    /**
     * Age-gated, signature-deduplicated refresh hook. Every call site may
     * fire freely; the same set of eligible titles is refreshed at most once
     * per [RECHECK_MS] unless [force] is set. The refresh and the write of the
     * cache run on the IO scope.
     */
    fun ensureFresh(
        context: Context,
        titles: List<ScheduleTitle>,
        reason: String,
        delayMs: Long = 0L,
        force: Boolean = false,
    ) {
        val eligible = titles.filter { it.eligible }
        if (eligible.isEmpty()) return

        val signature = eligible
            .map { "${it.key}#${it.evidenceSignature}" }
            .sorted()
            .joinToString("\n")
        val now = System.currentTimeMillis()
        synchronized(lastChecked) {
            val previous = lastChecked[signature]
            if (!force && previous != null && now - previous < RECHECK_MS) return
            lastChecked[signature] = now
            if (lastChecked.size > 64) {
                lastChecked.entries.removeAll { now - it.value > RECHECK_MS }
            }
        }

        val appContext = context.applicationContext
        scope.launch {
            if (delayMs > 0L) delay(delayMs)
            restore(appContext)
            try {
                service.refresh(eligible, reason)
            } catch (error: Throwable) {
                Log.w(TAG, "Refresh $reason failed: ${error.message}")
            }
            synchronized(this@WolfSchedule) {
                service.exportIfDirty()?.let { write(appContext, it) }
            }
        }
    }

    private fun locale(context: Context): Locale =
        ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.getDefault()

    private fun zone(): ZoneId = ZoneId.systemDefault()

    /** Localised date label, with the year only when it differs from the current one. */
    fun dateText(context: Context, upcoming: UpcomingEpisode): String? {
        val zone = zone()
        val locale = locale(context)
        val today = LocalDate.now(zone)
        return dayText(upcoming, zone, today, locale) { skeleton ->
            DateFormat.getBestDateTimePattern(locale, skeleton)
        }
    }

    private fun fixedPattern(skeleton: String): String = when (skeleton) {
        SKELETON_DAY -> "d MMMM"
        else -> "d MMMM yyyy"
    }

    /**
     * Locale-aware date text for an explicit zone and day. The default
     * pattern is deterministic for tests while the public overload drives the
     * platform's grammar, order, and numerals from the same skeleton.
     */
    fun dayText(
        upcoming: UpcomingEpisode,
        zone: ZoneId,
        today: LocalDate,
        locale: Locale,
        pattern: (String) -> String = ::fixedPattern,
    ): String? {
        val date = upcoming.localDate(zone) ?: return null
        val sameYear = date.year == today.year
        val skeleton = if (sameYear) SKELETON_DAY else SKELETON_DAY_YEAR
        return DateTimeFormatter.ofPattern(pattern(skeleton), locale)
            .withDecimalStyle(DecimalStyle.STANDARD)
            .format(date)
    }

    private fun timeText(context: Context, upcoming: UpcomingEpisode): String? =
        clockText(upcoming, zone(), locale(context), DateFormat.is24HourFormat(context))

    fun clockText(
        upcoming: UpcomingEpisode,
        zone: ZoneId,
        locale: Locale,
        use24Hour: Boolean,
    ): String? {
        val milliseconds = upcoming.airsAtMs ?: return null
        return DateTimeFormatter.ofPattern(if (use24Hour) "HH:mm" else "h:mm a", locale)
            .withDecimalStyle(DecimalStyle.STANDARD)
            .format(Instant.ofEpochMilli(milliseconds).atZone(zone))
    }

    /**
     * Card line: short, date only. Returns null when no date is known,
     * which keeps the card untouched.
     */
    fun cardLine(context: Context, upcoming: UpcomingEpisode): String? {
        val date = dateText(context, upcoming) ?: return null
        return context.getString(R.string.wolf_upcoming_next, date)
    }

    /**
     * Detail lines, each on its own row: the next date (with time when
     * known), the season/episode when published, and the source credit.
     * Returns null without a date.
     */
    fun detailLines(context: Context, upcoming: UpcomingEpisode): DetailLines? {
        val date = dateText(context, upcoming) ?: return null
        val time = timeText(context, upcoming)
        val season = upcoming.season?.takeIf { it in 1 until YEAR_LIKE_SEASON }
        val episode = upcoming.episode?.takeIf { it > 0 }
        val when_ = if (time != null) "$date · $time" else date
        return DetailLines(
            next = context.getString(R.string.wolf_upcoming_next, when_),
            episode = when {
                season != null && episode != null ->
                    context.getString(R.string.wolf_upcoming_season_episode, season, episode)

                episode != null -> context.getString(R.string.wolf_upcoming_episode, episode)

                else -> null
            },
            credit = context.getString(R.string.wolf_upcoming_source, upcoming.source.label),
        )
    }

    data class DetailLines(val next: String, val episode: String?, val credit: String)

    private const val SKELETON_DAY = "MMMMd"
    private const val SKELETON_DAY_YEAR = "yMMMMd"
    private const val YEAR_LIKE_SEASON = 1900

    internal fun write(context: Context, serialized: String) {
        val root = context.filesDir
        val tmp = File(root, "$FILE.tmp")
        try {
            tmp.writeText(serialized)
            val finalFile = File(root, FILE)
            if (!tmp.renameTo(finalFile)) {
                finalFile.delete()
                tmp.renameTo(finalFile)
            }
        } catch (error: Throwable) {
            Log.w(TAG, "Write failed: ${error.message}")
        }
    }
}
