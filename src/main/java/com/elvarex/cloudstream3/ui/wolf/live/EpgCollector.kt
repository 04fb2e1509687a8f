/*
 * Acts as an XMLTV parser sink that keeps only guide channels the matcher maps to a local id, and
 * only programmes overlapping from..until. Channels must arrive before their programmes, which are
 * dropped unless their guide id is already mapped.
 */
package com.elvarex.cloudstream3.ui.wolf.live

/** Indexes only matched channels' programmes that overlap the [from, until] horizon. */
class EpgCollector(
    private val matcher: EpgMatcher,
    private val from: Long,
    private val until: Long,
    private val perChannel: Int = 48,
) : XmltvParser.Sink {
    private val guideToChannel = HashMap<String, String>()
    val epgIds = HashMap<String, String>()
    val programmes = HashMap<String, MutableList<EpgProgramme>>()

    override fun channel(channel: XmltvParser.Channel) {
        val channelId = matcher.match(channel) ?: return
        // Only the first guide channel matched to a local id is kept, and programmes of later
        // duplicates are dropped.
        if (channelId in epgIds) return
        guideToChannel[channel.id] = channelId
        epgIds[channelId] = channel.id
    }

    override fun programme(channelId: String, start: Long, stop: Long, title: String) {
        val channelId2 = guideToChannel[channelId] ?: return
        if (stop < from || start > until) return
        val list = programmes.getOrPut(channelId2) { ArrayList() }
        // Holds at most perChannel*2 entries (96 by default) in arrival order; result() then
        // dedupes by start and keeps perChannel.
        if (list.size < perChannel * 2) list.add(EpgProgramme(start, stop, title))
    }

    fun result(): Pair<Map<String, String>, Map<String, List<EpgProgramme>>> =
        epgIds to programmes.mapValues { (_, list) ->
            list.sortedBy { it.start }.distinctBy { it.start }.take(perChannel)
        }
}
