package com.elvarex.cloudstream3.ui.wolf.live

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MappingIterator
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.InputStream

/**
 * Flattens the iptv‑org API into a [LiveIndex]. iptv‑org ships one JSON *array* per
 * collection, and each is **streamed** one document at a time rather than materialised.
 *
 * Parsing ignores unknown properties.
 */
object IptvOrgImporter {

    const val API = "https://iptv-org.github.io/api"

    /** How many streams to keep per channel, best first. */
    const val MAX_STREAMS = 5

    /** The collections the importer reads. */
    val DATASETS = listOf("blocklist", "streams", "channels", "feeds", "logos", "countries")

    private val mapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Blocked(val channel: String? = null, val reason: String? = null)

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Stream(
        val channel: String? = null,
        val feed: String? = null,
        val title: String? = null,
        val url: String? = null,
        val referrer: String? = null,
        @JsonProperty("user_agent") val userAgent: String? = null,
        val quality: String? = null,
        val labels: List<String>? = null,
    )

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Channel(
        val id: String? = null,
        val name: String? = null,
        @JsonProperty("alt_names") val altNames: List<String>? = null,
        val network: String? = null,
        val owners: List<String>? = null,
        val country: String? = null,
        val categories: List<String>? = null,
        @JsonProperty("is_nsfw") val isNsfw: Boolean? = null,
        val closed: String? = null,
        @JsonProperty("replaced_by") val replacedBy: String? = null,
        val website: String? = null,
    )

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Feed(
        val channel: String? = null,
        val id: String? = null,
        @JsonProperty("is_main") val isMain: Boolean? = null,
        val languages: List<String>? = null,
    )

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Logo(
        val channel: String? = null,
        val feed: String? = null,
        @JsonProperty("in_use") val inUse: Boolean? = null,
        val width: Int? = null,
        val height: Int? = null,
        val format: String? = null,
        val url: String? = null,
    )

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Country(val name: String? = null, val code: String? = null)

    // Reads the stream one document at a time, skipping documents that fail to parse,
    // and closes it afterwards.
    private inline fun <reified T : Any> InputStream?.each(block: (T) -> Unit) {
        // An absent collection is treated as empty.
        if (this == null) return
        use {
            // The top-level array is iterated element by element, so memory stays bounded by one
            // document.
            val iterator: MappingIterator<T> = mapper.readerFor(T::class.java).readValues(it)
            while (iterator.hasNextValue()) {
                // A document that fails to parse is skipped instead of aborting the whole
                // collection, and JSON nulls are skipped as well.
                runCatching { iterator.nextValue() }.getOrNull()?.let(block)
            }
        }
    }

    /**
     * Decides whether an iptv‑org stream row is something the extractor can play.
     *
     *   - [StreamVerdict.UNASSIGNED]  no `channel`, so it belongs to nothing
     *   - [StreamVerdict.PROTECTED]   carries a referrer or user agent
     *   - [StreamVerdict.OTHER]       not HTTP(S), or YouTube
     *   - [StreamVerdict.DASH]        MPEG‑DASH
     */
    enum class StreamVerdict { OK, PROTECTED, DASH, UNASSIGNED, OTHER }

    fun judge(s: Stream): StreamVerdict {
        val url = s.url.orEmpty().trim()
        // Channel and header checks come before URL checks, so a protected row is never counted as
        // DASH or OTHER.
        if (s.channel.isNullOrBlank()) return StreamVerdict.UNASSIGNED
        if (!s.referrer.isNullOrBlank() || !s.userAgent.isNullOrBlank()) return StreamVerdict.PROTECTED
        val lower = url.lowercase()
        // A null or blank URL ends up here as OTHER, because the empty string has no scheme.
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return StreamVerdict.OTHER
        val path = lower.substringBefore('?').substringBefore('#')
        // The path check ignores the query, so "a.mpd?x=1" is DASH, while "format=mpd" is matched
        // anywhere in the URL.
        if (path.endsWith(".mpd") || lower.contains("format=mpd")) return StreamVerdict.DASH
        if (lower.contains("youtube.com/") || lower.contains("youtu.be/")) return StreamVerdict.OTHER
        return StreamVerdict.OK
    }

    fun isHls(url: String): Boolean {
        val path = url.lowercase().substringBefore('?').substringBefore('#')
        return path.endsWith(".m3u8") ||
            // The extension may also appear outside the path.
            url.lowercase().contains(".m3u8") ||
            // ...and progressive files should not be played as HLS.
            !Regex("""\.(mp4|m4v|ts|mkv|webm|mov|mp3|aac)$""").containsMatchIn(path)
    }

    /**
     * Joins the collections returned by [open] (null when a collection is absent) into
     * a [LiveIndex].
     */
    fun import(now: Long, open: (name: String) -> InputStream?): LiveIndex {
        // Every blocklisted channel is dropped, whatever the reason.
        val blocked = HashMap<String, MutableSet<String>>()
        open("blocklist")?.each<Blocked> { b ->
            if (b.channel != null) blocked.getOrPut(b.channel) { HashSet() }.add(b.reason.orEmpty())
        }

        val streamsByChannel = HashMap<String, MutableList<Stream>>()
        var protectedStreams = 0
        var dashStreams = 0
        var unassignedStreams = 0
        var otherStreams = 0
        var bareIpStreams = 0
        // Each stream row either lands in exactly one skip counter or is filed under its channel.
        open("streams")?.each<Stream> { s ->
            when (judge(s)) {
                StreamVerdict.OK -> {
                    // Bare-IP hosts are counted and skipped.
                    if (LiveStreams.isBareIp(s.url!!)) { bareIpStreams++; return@each }
                    // Streams of every feed are filed under the channel id before '@'.
                    streamsByChannel.getOrPut(s.channel!!.substringBefore('@')) { ArrayList() }.add(s)
                }
                StreamVerdict.PROTECTED -> protectedStreams++
                StreamVerdict.DASH -> dashStreams++
                StreamVerdict.UNASSIGNED -> unassignedStreams++
                StreamVerdict.OTHER -> otherStreams++
            }
        }

        // Insertion order follows the channels file, which sets the order of the channels passed
        // to the policy.
        val channelsById = LinkedHashMap<String, Channel>()
        // closed channel id → its successor
        val replacements = HashMap<String, String>()
        var totalChannels = 0
        var eligible = 0
        var adultRemoved = 0
        var blockedRemoved = 0
        var closedRemoved = 0
        open("channels")?.each<Channel> { c ->
            val id = c.id?.trim()?.takeIf { it.isNotEmpty() } ?: return@each
            totalChannels++
            val streams = streamsByChannel[id]
            // The branches run in order, so a channel that is both adult and closed is counted
            // only as adult, and a closed, blocklisted channel only as closed. Each counter only
            // moves when the channel had at least one playable stream.
            when {
                LiveAdultFilter.isAdult(
                    name = c.name.orEmpty(),
                    altNames = c.altNames.orEmpty(),
                    categories = c.categories.orEmpty(),
                    sourceFlag = c.isNsfw == true,
                    blocklistReasons = blocked[id].orEmpty(),
                    network = c.network,
                    owners = c.owners.orEmpty(),
                    streamTitles = streams.orEmpty().mapNotNull { it.title },
                ) -> if (streams != null) adultRemoved++
                c.closed != null -> {
                    // Record the successor even though the channel is dropped.
                    c.replacedBy?.substringBefore('@')?.takeIf { it.isNotBlank() }
                        ?.let { replacements[id] = it }
                    if (streams != null) closedRemoved++
                }
                // The blocklist is checked after the adult filter, which has already seen its
                // reasons.
                id in blocked -> if (streams != null) blockedRemoved++
                // A channel needs at least one stream AND a name — anything less is
                // dropped entirely.
                streams.isNullOrEmpty() || c.name.isNullOrBlank() -> Unit
                else -> { eligible++; channelsById[id] = c }
            }
        }
        // Drop the streams of channels that were not kept.
        streamsByChannel.keys.retainAll(channelsById.keys)

        val languagesByChannel = HashMap<String, List<String>>()
        open("feeds")?.each<Feed> { f ->
            val ch = f.channel ?: return@each
            if (ch !in channelsById) return@each
            // The last main feed wins; without a main feed, the first feed that has languages is
            // used.
            val langs = f.languages?.takeIf { it.isNotEmpty() } ?: return@each
            // Prefer the main feed, but accept the first one that carries languages.
            if (f.isMain == true || ch !in languagesByChannel) languagesByChannel[ch] = langs
        }

        // Keep the best-scoring logo per channel (see logoScore).
        val logoByChannel = HashMap<String, Logo>()
        open("logos")?.each<Logo> { l ->
            val ch = l.channel ?: return@each
            if (ch !in channelsById) return@each
            // SVG logos are skipped.
            if (l.url.isNullOrBlank() || l.format.equals("SVG", ignoreCase = true)) return@each
            val current = logoByChannel[ch]
            if (current == null || logoScore(l) > logoScore(current)) logoByChannel[ch] = l
        }

        // Country code (upper case) → name; rows missing either are skipped.
        val countries = LinkedHashMap<String, String>()
        open("countries")?.each<Country> { c -> countries[c.code?.uppercase() ?: return@each] = c.name ?: return@each }

        val removed = LiveIndexPolicy.Counts()
        val channels = channelsById.values.mapNotNull { channel ->
            val id = channel.id!!
            // Codes that are not exactly two characters become null.
            val country = channel.country?.uppercase()?.takeIf { it.length == 2 }

            // The country check runs before religious classification, so a removed channel is
            // counted only as removedCountry.
            if (country in LiveCountries.REMOVED) { removed.removedCountry++; return@mapNotNull null }

            val categories = channel.categories.orEmpty()
            val verdict = LiveReligion.classify(
                name = channel.name!!,
                altNames = channel.altNames.orEmpty(),
                owners = listOfNotNull(channel.network) + channel.owners.orEmpty(),
                categories = categories,
                country = country,
            )
            if (verdict == LiveReligion.Verdict.EXCLUDED) { removed.religiousExcluded++; return@mapNotNull null }

            // Duplicates are removed before sorting and trimming, so the first copy in file order
            // is kept even if a later copy scores higher, and duplicates never take up one of the
            // MAX_STREAMS slots.
            val streams = streamsByChannel[id].orEmpty()
                // A duplicate URL is the same mirror filed twice — keep the first.
                .distinctBy { it.url!!.trim() }
                // Best first (see streamScore); the sort is stable, so ties keep file order.
                .sortedByDescending(::streamScore)
                .take(MAX_STREAMS)
                .map { LiveStream(it.url!!.trim(), it.quality, isHls(it.url), it.labels?.joinToString(", ")?.takeIf(String::isNotBlank)) }

            val group = LiveNetworks.pick(channel.network, channel.owners.orEmpty(), country, country?.let(countries::get))

            // Channels classified as Islamic get the Islamic category first.
            val open = LiveCategory.fromSource(categories).map { it.key }.let {
                if (verdict == LiveReligion.Verdict.ISLAMIC) listOf(LiveCategory.ISLAMIC.key) + it
                else it
            }

            LiveChannel(
                id = LiveIds.of(id, channel.country, channel.name),
                sourceId = id,
                name = channel.name.trim(),
                altNames = channel.altNames.orEmpty().filter(String::isNotBlank),
                logo = logoByChannel[id]?.url,
                country = country,
                languages = languagesByChannel[id].orEmpty(),
                categories = open,
                network = group?.name, networkId = group?.id,
                website = channel.website?.takeIf(String::isNotBlank),
                streams = streams,
            )
        }
            // A channel whose streams were all unusable is not a tile anyone can open.
            .filter { it.streams.isNotEmpty() }
            .let {
                LiveIndexPolicy.apply(
                    LiveIndex(builtAt = now, channels = it, countries = countries, renames = replacements),
                    removed,
                )
            }

        // The channel count is taken after the policy has run, and bare-IP skips from both the
        // import and the policy are added together.
        return channels.copy(
            stats = LiveImportStats(
                sourceChannels = totalChannels, withUsableStream = eligible,
                adultRemoved = adultRemoved, blocklisted = blockedRemoved, closed = closedRemoved,
                protectedStreamsSkipped = protectedStreams, dashStreamsSkipped = dashStreams,
                unassignedStreamsSkipped = unassignedStreams, otherStreamsSkipped = otherStreams,
                indexed = channels.channels.size,
                bareIpStreamsSkipped = bareIpStreams + removed.bareIpStreams,
                removedCountry = removed.removedCountry,
                religiousExcluded = removed.religiousExcluded,
            ),
        )
    }

    /**
     * Ties keep the logo seen first, because replacement needs a strictly higher score.
     */
    private fun logoScore(l: Logo): Long {
        // Pixel count, plus a bonus for logos not tied to a feed and a larger one for
        // logos marked in use.
        var score = (l.width ?: 0).toLong() * (l.height ?: 0)
        if (l.feed == null) score += 1_000_000_000
        // Long arithmetic is needed because this bonus alone exceeds Int range. The in-use bonus
        // outweighs the others: an in-use 100x100 feed logo scores 10,000,010,000, while an unused
        // feed-free 1000x1000 logo scores 1,001,000,000.
        if (l.inUse == true) score += 10_000_000_000
        return score
    }

    private fun qualityRank(q: String?): Int =
        Regex("""(\d{3,4})p""").find(q.orEmpty().lowercase())?.groupValues?.get(1)?.toIntOrNull() ?: 0

    // Quality (capped at 2160p) first; labels containing "geo" or "24/7" push a stream
    // down, HTTPS and the absence of a specific feed nudge it up.
    internal fun streamScore(s: Stream): Int {
        // The quality is the first 3–4 digit number before a 'p', so "1080p" gives 1080, while
        // "4K" or a null quality gives 0.
        var score = qualityRank(s.quality).coerceAtMost(2160)
        val labels = s.labels.orEmpty().map(String::lowercase)
        // With a maximum of 2160 + 110, any geo-labelled stream ranks below every unlabelled one.
        // A 1080p HTTPS stream with no feed scores 1190, and the same stream labelled
        // "Geo-blocked" scores -3810.
        if (labels.any { "geo" in it }) score -= 5000
        if (labels.any { "24/7" in it }) score -= 2000
        if (s.url?.startsWith("https") == true) score += 100
        if (s.feed == null) score += 10
        return score
    }
}
