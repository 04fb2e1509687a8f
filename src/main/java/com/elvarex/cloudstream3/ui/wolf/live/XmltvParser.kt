/*
 * Reads an XMLTV character stream in 64K chunks, splits it into tags, text, CDATA and comments,
 * and reports each finished channel and programme to a Sink as its closing tag is reached. Tag
 * handling is a small state machine kept in local variables of parse: an opening channel or
 * programme tag starts a record, a display-name or title tag inside a valid record turns on text
 * capture, and the closing tags emit or drop the record. Attribute values and captured text go
 * through decode, and programme start and stop go through time. Output goes only through the Sink
 * callbacks, in document order.
 */
package com.elvarex.cloudstream3.ui.wolf.live

import java.io.IOException
import java.io.Reader
import java.util.Calendar
import java.util.TimeZone

/**
 * Streaming XMLTV reader working directly on the raw character stream.
 *
 * Handles CDATA, entity references (named + numeric), self-closing tags,
 * and multi-chunk reads -- a chunk boundary can fall anywhere mid-tag.
 */
object XmltvParser {
    data class Channel(val id: String, val names: List<String>)

    /**
     * channel is called on each closing channel tag that had an id; programme is called only when
     * the record has a channel, valid times, a title, and a stop after its start.
     */
    interface Sink {
        fun channel(channel: Channel)

        /** [start] and [stop] are epoch millis, UTC. */
        fun programme(channelId: String, start: Long, stop: Long, title: String)
    }

    /**
     * @param reader the XMLTV stream.
     */
    @Throws(IOException::class)
    fun parse(reader: Reader, sink: Sink) {
        // Holds text not yet consumed; after each pass only a trailing incomplete CDATA section,
        // comment or tag is left for the next read.
        val buf = StringBuilder()
        val chunk = CharArray(64 * 1024)

        // current element being text-captured + its accumulated text
        var capturing: String? = null
        var text = StringBuilder()

        // channel accumulation
        var channelId: String? = null
        var displayNames = ArrayList<String>()

        // programme accumulation; progChannel is null unless channel, start and stop were all valid
        var progChannel: String? = null
        var progStart = 0L
        var progStop = 0L
        var progTitle: String? = null

        // Text outside a display-name or title capture is thrown away; entities are not resolved
        // here but by decode at the closing tag, so an entity split across two reads still
        // resolves.
        fun flushBuffer(buf: StringBuilder, from: Int, upTo: Int) {
            if (capturing != null) text.append(buf, from, upTo)
        }

        fun handleTag(raw: String) {
            // declarations / processing instructions
            if (raw.startsWith("!") || raw.startsWith("?")) return
            val closing = raw.startsWith("/")
            // One leading and one trailing slash are stripped, so name is the first word
            // lowercased, e.g. "/Programme" gives "programme".
            val body = raw.removePrefix("/").removeSuffix("/").trim()
            val name = body.substringBefore(' ').substringBefore('\t').substringBefore('\n')
                .lowercase()
            val selfClosing = raw.endsWith("/")

            if (closing) {
                // A closing tag that does not match the capture leaves it open and falls through
                // to the channel and programme cases below.
                if (name == capturing) {
                    val value = decode(text.toString()).trim()
                    if (capturing == "display-name" && channelId != null && value.isNotEmpty()) {
                        displayNames.add(value)
                    }
                    // Only the first non-empty title of a valid programme is kept; later titles
                    // are ignored.
                    if (capturing == "title" && progChannel != null && progTitle == null && value.isNotEmpty()) {
                        progTitle = value
                    }
                    capturing = null
                    return
                }
                when (name) {
                    "channel" -> {
                        val id = channelId
                        // The channel is emitted even with no display names, as long as its
                        // opening tag had an id.
                        if (id != null) sink.channel(Channel(id, displayNames.toList()))
                        channelId = null
                        displayNames = ArrayList()
                    }
                    "programme" -> {
                        val channel = progChannel
                        val title = progTitle
                        // A programme whose stop is equal to or before its start is dropped
                        // without a callback.
                        if (channel != null && title != null && progStop > progStart) {
                            sink.programme(channel, progStart, progStop, title)
                        }
                        progChannel = null
                        progTitle = null
                    }
                }
                return
            }
            // Names are lowercased; group 3 holds a double-quoted value and group 4 a
            // single-quoted one, so an empty double-quoted value yields "". A repeated attribute
            // keeps its last value.
            val attrs = attr.findAll(body).associate {
                it.groupValues[1].lowercase() to decode(
                    it.groupValues[3].ifEmpty { it.groupValues[4] }
                )
            }
            when (name) {
                "channel" -> {
                    if (!selfClosing) {
                        // A missing id leaves channelId null, which blocks both capture and
                        // emission for this channel.
                        channelId = attrs["id"]
                        displayNames = ArrayList()
                    }
                }
                "programme" -> {
                    val channel = attrs["channel"]
                    val start = attrs["start"]?.let { time(it) }
                    val stop = attrs["stop"]?.let { time(it) }
                    if (!selfClosing && channel != null && start != null && stop != null) {
                        progChannel = channel
                        progStart = start
                        progStop = stop
                    } else {
                        // A null progChannel marks the programme as invalid, so its title is not
                        // captured and its closing tag emits nothing.
                        progChannel = null
                    }
                    progTitle = null
                }
                // text capture start for textual tags
                "display-name", "title" -> if (!selfClosing &&
                    capturing == null &&
                    (channelId != null || progChannel != null)
                ) {
                    // Capture starts only inside a valid channel or programme, and never while
                    // another capture is open.
                    capturing = name
                    text = StringBuilder()
                }
            }
        }

        while (true) {
            val read = reader.read(chunk)
            if (read < 0) break
            buf.append(chunk, 0, read)

            // consume complete tokens; keep any partial tail for the next read
            var pos = 0
            while (true) {
                val lt = buf.indexOf("<", pos)
                if (lt < 0) {
                    // With no '<' left, all remaining text is character data and is consumed.
                    flushBuffer(buf, pos, buf.length)
                    pos = buf.length
                    break
                }

                // CDATA
                if (buf.startsWith("<![CDATA[", lt)) {
                    val end = buf.indexOf("]]>", lt)
                    // An unterminated CDATA section stops the pass; it and the text before it stay
                    // in buf for the next read.
                    if (end < 0) break
                    flushBuffer(buf, pos, lt)
                    // 9 is the length of "<![CDATA[", so only the section's content is appended.
                    if (capturing != null) text.append(buf, lt + 9, end)
                    pos = end + 3; continue
                }
                // comment
                if (buf.startsWith("<!--", lt)) {
                    val end = buf.indexOf("-->", lt)
                    if (end < 0) break
                    flushBuffer(buf, pos, lt)
                    pos = end + 3; continue
                }

                val gt = buf.indexOf(">", lt)
                // An incomplete tag waits for more input, with the same carry-over as for CDATA.
                if (gt < 0) break
                flushBuffer(buf, pos, lt)
                val raw = buf.substring(lt + 1, gt) // name + attrs, no < >
                handleTag(raw)
                pos = gt + 1
            }
            // drop consumed prefix; partial token (if any) stays
            buf.delete(0, pos)
        }
    }

    private val attr = Regex("""([\w:-]+)\s*=\s*("([^"]*)"|'([^']*)')""")

    /** Resolves the predefined XML entities and numeric character references. */
    fun decode(s: String): String {
        // Strings with no '&' are returned unchanged, skipping the regex.
        if (!s.contains('&')) return s
        return entity.replace(s) { m ->
            when (val name = m.groupValues[1]) {
                "amp" -> "&"
                "lt" -> "<"
                "gt" -> ">"
                "quot" -> "\""
                "apos" -> "'"
                else -> runCatching {
                    // "&#x41;" and "&#65;" both give "A"; an out-of-range code point or a number
                    // too large for Int throws, and the reference is then left as written.
                    if (name.startsWith("#x")) {
                        String(Character.toChars(name.substring(2).toInt(16)))
                    } else {
                        String(Character.toChars(name.substring(1).toInt()))
                    }
                }.getOrDefault(m.value)
            }
        }
    }

    /**
     * Only the five predefined names and numeric forms match, so other named entities pass through
     * unchanged.
     */
    private val entity = Regex("&(#x[0-9a-fA-F]+|#\\d+|amp|lt|gt|quot|apos);")

    /**
     * Anchored at the start; seconds and the signed four-digit offset are optional, and any text
     * after a match is ignored.
     */
    private val timeRe = Regex("""^(\d{4})(\d{2})(\d{2})(\d{2})(\d{2})(\d{2})?\s*([+-]\d{4})?""")

    /** Parses an XMLTV timestamp (YYYYMMDDhhmm[ss] [+-hhmm]) to epoch millis; null if it doesn't match. */
    fun time(raw: String): Long? {
        val m = timeRe.find(raw.trim()) ?: return null
        val g = m.groupValues
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Clearing resets every field, so milliseconds come out as zero.
        cal.clear()
        // Calendar months are zero-based, hence the minus one.
        cal.set(
            g[1].toInt(), g[2].toInt() - 1, g[3].toInt(),
            g[4].toInt(), g[5].toInt(), g[6].ifEmpty { "0" }.toInt()
        )
        var millis = cal.timeInMillis
        g[7].takeIf { it.isNotEmpty() }?.let { off ->
            val sign = if (off[0] == '-') -1 else 1
            val mins = off.substring(1, 3).toInt() * 60 + off.substring(3, 5).toInt()
            // The wall time is read as UTC and then the offset is subtracted, e.g. 12:00:00 with
            // +0130 gives 10:30 UTC.
            millis -= sign * mins * 60_000L
        }
        return millis
    }
}
