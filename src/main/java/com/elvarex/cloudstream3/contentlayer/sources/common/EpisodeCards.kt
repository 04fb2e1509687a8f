package com.elvarex.cloudstream3.contentlayer.sources.common

import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.normalize.SiteTitleCleaner

/**
 * Helpers for sites that publish series as individual episode cards whose
 * titles carry an episode marker ("الحلقة" + number).
 */
object EpisodeCards {

    data class Card(
        val title: String,
        val url: String,
        val poster: String?,
        val series: Boolean,
    )

    private val episodeAt = Regex("""\s+(?:ال)?حلق[ةه](?:\s+رقم)?\s*\d+.*$""")
    private val episodeNumber = Regex("""(?:ال)?حلق[ةه](?:\s+رقم)?\s*(\d+)""")
    private val latinEpisode = Regex("""(?i)\b(?:episode|ep)\s*(\d+)\b""")

    /**
     * A title that is only a marker keeps its trimmed original rather than becoming blank.
     */
    fun withoutEpisode(title: String): String =
        title.replace(episodeAt, "").trim().ifBlank { title.trim() }

    fun episodeNumber(text: String): Int? =
        (episodeNumber.find(text) ?: latinEpisode.find(text))?.groupValues?.get(1)?.toIntOrNull()

    fun isEpisodeCard(title: String): Boolean =
        SiteTitleCleaner.clean(title).episodeCard

    /**
     * Whether a title names a series: an episode card, or a kind hint other
     * than movie.
     */
    fun namesSeries(title: String): Boolean =
        SiteTitleCleaner.clean(title).let {
            it.episodeCard || (it.kindHint != null && it.kindHint != MediaKind.Movie)
        }

    /**
     * Folds search results that present one series as many episodes into
     * series entries keyed by base title, keeping the lowest-numbered
     * episode's card.
     */
    fun fold(cards: List<Card>): List<Card> {
        val entries = LinkedHashMap<String, Pair<Card, Int>>()
        for (c in cards) {
            // Non-episode cards get -1; an episode card without a readable number gets
            // Int.MAX_VALUE, so any numbered episode of that series replaces it.
            val episode = if (isEpisodeCard(c.title)) episodeNumber(c.title) ?: Int.MAX_VALUE else -1
            val card = if (episode >= 0) c.copy(title = withoutEpisode(c.title), series = true) else c
            val key = keyOf(card)
            val held = entries[key]
            if (held == null) {
                entries[key] = card to episode
            } else if (episode >= 0 && episode < held.second) {
                // A lower episode replaces the held card but keeps the held poster when it has
                // none; ties keep the first card.
                entries[key] = card.copy(poster = card.poster ?: held.first.poster) to episode
            }
        }
        return entries.values.map { it.first }
    }

    private fun keyOf(card: Card): String {
        val t = SiteTitleCleaner.clean(card.title)
        // Falls back to the URL when no name survives cleaning; the prefix keeps a movie and a
        // series with one title apart.
        val base = listOfNotNull(t.latin, t.arabic).joinToString("|").ifBlank { card.url }
        return (if (card.series) "s:" else "m:") + base
    }

    /** "scheme://host" of a URL. */
    fun originOf(url: String): String = url.substringBefore("://") + "://" + url.substringAfter("://").substringBefore('/')

    /**
     * Percent-encodes non-ASCII characters, and spaces, as their UTF-8 bytes.
     */
    fun asciiUrl(url: String): String {
        // Fast reject: an already-ASCII URL without spaces is returned as-is without allocating.
        if (url.all { it.code < 0x80 && it != ' ' }) return url
        val sb = StringBuilder()
        for (ch in url) {
            if (ch.code < 0x80 && ch != ' ') {
                sb.append(ch)
            } else {
                for (b in ch.toString().encodeToByteArray()) {
                    // Each UTF-8 byte becomes %XX, so "é" gives %C3%A9 and a space gives %20.
                    sb.append('%').append(hex[(b.toInt() shr 4) and 0xF]).append(hex[b.toInt() and 0xF])
                }
            }
        }
        return sb.toString()
    }

    private val hex = "0123456789ABCDEF".toCharArray()
}
