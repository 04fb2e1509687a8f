/*
 * Checks each site parser on short inline HTML or JSON snippets: cards, pages, seasons, episodes,
 * facts and server lists. Each test passes a literal to one parser object and asserts on the
 * fields it returns. Relative links are resolved against the base URL passed alongside the
 * snippet, so expected URLs join that base with the snippet's path. The b64 helper builds the
 * unpadded Base64 payloads that some parsers are expected to decode.
 */
package com.elvarex.cloudstream3.contentlayer.sources

import com.elvarex.cloudstream3.contentlayer.sources.common.EpisodeCards
import com.elvarex.cloudstream3.contentlayer.sources.arabseed.ArabSeedParser
import com.elvarex.cloudstream3.contentlayer.sources.dimakids.DimaKidsParser
import com.elvarex.cloudstream3.contentlayer.sources.dimatoon.DimaToonParser
import com.elvarex.cloudstream3.contentlayer.sources.egydead.EgyDeadParser
import com.elvarex.cloudstream3.contentlayer.sources.kartoney.KartoneyParser
import com.elvarex.cloudstream3.contentlayer.sources.lodynet.LodynetParser
import com.elvarex.cloudstream3.contentlayer.sources.qdrama.QDramaParser
import com.elvarex.cloudstream3.contentlayer.sources.recloud.ReCloudParser
import com.elvarex.cloudstream3.contentlayer.sources.shahid4u.Shahid4uParser
import com.elvarex.cloudstream3.contentlayer.sources.topcinema.TopCinemaParser
import com.elvarex.cloudstream3.contentlayer.sources.tuktuk.TukTukParser
import com.elvarex.cloudstream3.contentlayer.sources.vixsrc.VixSrcParser
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Each site's parser on a small page of that site's shape. */
class SiteParsersTest {
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray()).trimEnd('=')

    @Test
    fun topCinemaReadsCardsSeasonsAndFacts() {
        val cards = TopCinemaParser.cards("""<div class="Posts--List"><div class="Small--Box"><a href="/series/x/" title="مسلسل س">
            <img src="/cover.jpg"></a></div></div>""", "https://t.io/")
        assertEquals(listOf("https://t.io/series/x/" to true), cards.map { it.url to it.series })
        assertNull("a /cover. src is no poster", cards.single().poster)
        val page = TopCinemaParser.page("""<h1 class="post-title">س</h1><section class="allseasonss"><a href="/s2/">موسم 2</a></section>
            <div class="allepcont"><div class="row"><a href="/e/1/" title="س"><div class="epnum">Ep 12</div></a></div></div>
            <ul class="RightTaxContent"><li>الصدور : 1999</li></ul>""", "https://t.io/")
        // The only 12 in the snippet is in the epnum text "Ep 12", so the episode number comes
        // from there and not from the link or its title.
        assertEquals(listOf(12), page.episodes.map { it.number })
        // The season number 2 comes from the text of the link inside allseasonss, not from its
        // href "/s2/".
        assertEquals(listOf(2), page.seasons.map { it.number })
        // The year is read from the RightTaxContent list item, the only place 1999 appears.
        assertEquals(1999, page.year)
    }

    @Test
    fun tukTukDecodesPlayerAndSkipsDrivers() {
        // The heading's " - " season suffix is expected to leave the bare title and season 2. Of
        // the two season links on the page, only the one numbered 1 is expected in seasons. The
        // player URL is the unpadded Base64 in data-crypt, decoded.
        val page = TukTukParser.page("""<h1>س - الموسم 2</h1><a href="/series/s-1/">الموسم 1</a><a href="/series/s/">مسلسل الموسم 3</a>
            <iframe id="main-video-frame" data-crypt="${b64("https://p.io/v/1")}"></iframe>""", "https://t.io/")
        assertEquals("س", page.title)
        assertEquals(2, page.season)
        assertEquals(listOf(1), page.seasons.map { it.number })
        assertEquals("https://p.io/v/1", page.playerUrl)
        // Mirrors are read from props.streams.data[].mirrors. The first mirror is expected to be
        // skipped for its driver. The second is kept, with its label taken from symbol rather than
        // driver.
        val mirrors = TukTukParser.mirrors("""{"props":{"streams":{"data":[{"mirrors":[{"driver":"rpmshare","link":"a"},
            {"driver":"x","symbol":"Uqload","link":"b"}]}]}}}""")
        assertEquals(listOf("b" to "Uqload"), mirrors.map { it.link to it.label })
        // The data-page attribute is still HTML-escaped, so the version "v9" can only be read
        // after the &quot; entities are undone.
        assertEquals("v9", TukTukParser.inertiaVersion("""data-page="{&quot;version&quot;:&quot;v9&quot;}""""))
        // Its pages are fetched through asciiUrl, which encodes a space in an all-ASCII link too.
        assertEquals("https://t.io/a%20b", EpisodeCards.asciiUrl("https://t.io/a b"))
    }

    @Test
    fun egyDeadKeepsOneVersionPerSeason() {
        // The title is expected to lose the leading words of singleTitle and keep the show name
        // with its trailing word. The three season links are a plain season 1 and two versions, s1
        // and s2, whose titles carry that same trailing word.
        val page = EgyDeadParser.page("""<div class="singleTitle">جميع مواسم س مدبلج</div><ul class="seasons-list">
            <li><a href="/season/s-s1/">الموسم 1</a></li><li><a href="/season/s-dub-s1/" title="الموسم 1 مدبلج">1</a></li>
            <li><a href="/season/s-dub-s2/" title="الموسم 2 مدبلج">2</a></li></ul>""", "https://e.io/")
        assertEquals("س مدبلج", page.title)
        // Given all three links and the page title, one link per season number is kept. The two
        // kept links are those whose version matches the title's trailing word, so the plain
        // season 1 is dropped in favour of its other version.
        val kept = EgyDeadParser.oneVersionPerSeason(page.seasons, page.title)
        assertEquals(listOf("https://e.io/season/s-dub-s1/", "https://e.io/season/s-dub-s2/"), kept.map { it.url })
        // A server's URL is its data-link attribute and its label is the element text.
        assertEquals(listOf("a" to "Uqload"), EgyDeadParser.servers("<li data-link=\"a\">Uqload</li>").map { it.url to it.label })
    }

    @Test
    fun shahid4uReadsServersAndActiveSeason() {
        // The snippet has an active season link, one episode link, and a servers array in a
        // script, where the second entry has no url.
        val html = """<h1 class="title">س</h1><a class="epss active" href="/season/s-2/">الموسم 2</a>
            <a class="epss" href="/episode/s-e1/">الحلقة 1</a><script>const servers = [{"name":"U","url":"/go/1"},{"name":"V"}];</script>"""
        // The season, 2, is taken from the link marked active.
        assertEquals(2, Shahid4uParser.seasonOf(html, "س"))
        // Only the /episode/ link becomes an episode; the active season link is not counted among
        // them.
        assertEquals(listOf(1), Shahid4uParser.page(html, "https://s.io/").episodes.map { it.number })
        // The server entry without a url is dropped, so one of the two survives.
        assertEquals(listOf("/go/1"), Shahid4uParser.servers(html).map { it.url })
        // The /episode/ path segment is swapped for /watch/; the host and slug stay the same.
        assertEquals("https://s.io/watch/s-e1/", Shahid4uParser.watchUrl("https://s.io/episode/s-e1/"))
    }

    @Test
    fun lodynetRewritesTitlesAndDecodesServers() {
        // The first case reorders a title that opens with its season phrase. The second drops the
        // word that follows the leading series word.
        assertEquals("مسلسل س الموسم الثاني", LodynetParser.title("الموسم الثاني لمسلسل س"))
        assertEquals("مسلسل Dark", LodynetParser.title("مسلسل تركي Dark"))
        // A match is expected even though the query spells the first word with a plain alef and
        // adds a word the title lacks.
        assertEquals(true, LodynetParser.matchesQuery("مسلسل أبناء الريح", "ابناء the"))
        // Keys are accepted in either capitalisation. The first entry's Embed is unpadded Base64
        // and decodes to the URL. The second entry, with an empty embed and encrypted "1", is
        // expected to give a null embed flagged as encrypted.
        val servers = LodynetParser.servers("""ServersWatch : [{"Name":"U","Embed":"${b64("https://u.io/e/1")}","Id":"1"},
            {"name":"V","embed":"","id":"2","encrypted":"1"}]""")
        assertEquals(listOf("https://u.io/e/1" to false, null to true), servers.map { it.embed to it.encrypted })
        // The endpoint reply is a quoted JSON string with escaped slashes; the quotes and
        // backslashes are removed to leave the plain URL.
        assertEquals("https://u.io/e/2", LodynetParser.embedFromEndpoint("\"https:\\/\\/u.io\\/e\\/2\""))
    }

    @Test
    fun kartoneyNumbersEpisodesAndCountsPlayableVideos() {
        // The &amp; entity in the title is decoded. Three episode items give two episodes,
        // numbered 1 and 2 under part 1, so the 3 in a heading does not become a number.
        val show = KartoneyParser.show("""<h1 class="detail-title">س &amp; ص</h1><a class="episode-item" href="/watch/s/1-1/"><h3>الحلقة 3</h3></a>
            <a class="episode-item" href="/watch/s/1-2/"><h3>شارة البداية</h3></a><a class="episode-item" href="/watch/s/1-3/"><h3>حلقة</h3></a>""", "https://k.io")!!
        assertEquals("س & ص", show.title)
        assertEquals(listOf(1 to 1, 1 to 2), show.episodes.map { it.part to it.number })
        // Sitemap lines are fed one at a time, in order, and each video line is expected to count
        // toward the show of the loc before it, slug "s". Of its two videos, the one on the first
        // video host is not counted as playable, and its watch path is recorded in refused.
        val counts = KartoneyParser.VideoCounts()
        listOf("<loc>https://k.io/watch/s/1-1/</loc>", "<video:content_loc>https://cdn.servallvid.com/a.mp4</video:content_loc>",
            "<loc>https://k.io/watch/s/1-3/</loc>", "<video:content_loc>https://v.io/b.mp4</video:content_loc>").forEach(counts::accept)
        assertEquals(2, counts.total["s"])
        assertEquals(1, counts.playable["s"])
        assertEquals(setOf("/watch/s/1-1/"), counts.refused)
    }

    @Test
    fun dimaToonFoldsPartsAndRoundTripsPlayables() {
        // Three terms go in. Ids 1 and 2 fold into one franchise as seasons 1 and 2, since the
        // second name extends the first with a part phrase. Id 3 stands alone with a null season
        // and is flagged as a movie.
        val terms = DimaToonParser.terms("""[{"id":1,"name":"س","count":3},{"id":2,"name":"س الجزء الثاني","count":2},
            {"id":3,"name":"فيلم ص","count":1}]""")
        val franchises = DimaToonParser.franchises(terms)
        assertEquals(listOf(listOf(1, 2), listOf(null)), franchises.map { f -> f.parts.map { it.season } })
        assertEquals(listOf(false, true), franchises.map { it.isMovie })
        // The rendered title carries the HTML entity &#8211;, and the content holds an iframe;
        // single() fails unless exactly one episode is read.
        val episode = DimaToonParser.episodes("""[{"id":9,"title":{"rendered":"س &#8211; الحلقة 4"},"content":{"rendered":"<iframe src=\"https://u.io/e/1\">"}}]""").single()
        val parsed = DimaToonParser.parseEpisode(episode)!!
        assertEquals(4, parsed.number)
        // A Playable is encoded to a string and decoded back, and must equal the original.
        assertEquals(parsed.playable, DimaToonParser.Playable.decode(parsed.playable.encode()))
    }

    @Test
    fun arabSeedStripsSuffixAndUnwrapsProxiedServers() {
        // The site-name suffix after " - " is cut from the card title.
        val cards = ArabSeedParser.cards("""<a class="movie__block" href="/m/" title="فيلم س - عرب سيد"></a>""", "https://a.io/")
        assertEquals(listOf("فيلم س"), cards.map { it.title })
        // A proxied data-src is unwrapped to its url parameter: the scheme-relative "//u.io/e/1"
        // gains https and the trailing &x=1 is dropped. The relative "/relative" entry is expected
        // to give no server.
        val servers = ArabSeedParser.servers("""<ul class="servers__list"><li data-src="https://a.io/watch/?url=//u.io/e/1&x=1">U</li>
            <li data-src="/relative">R</li></ul>""", "https://a.io/")
        assertEquals(listOf("https://u.io/e/1"), servers.map { it.url })
    }

    @Test
    fun qDramaReadsSeriesNamesAndFacts() {
        // Both items share vid ab1, so only the first is kept. Its only img src is expected not to
        // count as a poster.
        val videos = QDramaParser.videos("""<ul class="pm-ul-browse-videos"><li><a href="/watch.php?vid=ab1"><img src="/echo-lzld.gif"></a>
            <h3>مسلسل س الحلقة 2</h3></li><li><a href="/watch.php?vid=ab1"></a><h3>مكرر</h3></li></ul>""", "https://q.io/")
        assertEquals(listOf("ab1" to null), videos.map { it.vid to it.poster })
        // The series name is cut out of the first item's heading. A title that is not in that
        // series form gives null.
        assertEquals("س", QDramaParser.seriesName(videos.single().title))
        assertNull(QDramaParser.seriesName("فيلم ص"))
        // The description holds two four-digit numbers; the one after the episode word, 2010, is
        // not taken as the year.
        val facts = QDramaParser.facts("""<meta name="description" content="المسلسل الكويتي س 1998 الحلقة 2010">""")
        assertEquals(1998, facts.year)
    }

    @Test
    fun dimaKidsBuildsCardUrlsAndReadsPages() {
        // The title's &amp; is decoded. The URL is built from the subtitle slug "tom-jerry" and id
        // 7 under the first base, and the poster path is resolved against the second base. The
        // entry whose id "x" is not numeric is dropped.
        val cards = DimaKidsParser.search("""{"results":{"series":[{"id":"7","title":"س &amp; ص","subtitle":"Tom & Jerry","image":"/i/7.jpg"},
            {"id":"x","title":"bad id"}]}}""", "https://d.io", "https://f.io")
        assertEquals(listOf(Triple("س & ص", "https://d.io/tom-jerry-7-anime-streaming.html", "https://f.io/i/7.jpg")),
            cards.map { Triple(it.title, it.url, it.poster) })
        // The title comes from <title> with its episode phrase removed. Episode links are resolved
        // against the base, and the video URL is read from the videoSrc constant in the script.
        val page = DimaKidsParser.page("""<title>س الحلقة 3</title><div class="episodes-grid"><a href="/s-7-2.html"><div class="episode-number">2</div></a>
            </div><script>const videoSrc = "https://v.io/1.mp4";</script>""", "https://d.io")!!
        assertEquals("س", page.title)
        assertEquals(listOf("https://d.io/s-7-2.html"), page.episodes.map { it.url })
        assertEquals("https://v.io/1.mp4", page.video)
    }

    @Test
    fun vixSrcAssemblesSignedPlaylist() {
        // A relative src joins the base. An absolute src on another host gives null rather than
        // being followed.
        assertEquals("https://v.to/e/1", VixSrcParser.embedUrl("""{"src":"/e/1"}""", "https://v.to"))
        assertNull(VixSrcParser.embedUrl("""{"src":"https://other.to/e/1"}""", "https://v.to"))
        // The object uses single quotes and trailing commas. The url's old token is replaced by
        // the params token, and expires, h=1 and an empty lang are appended, so b=1 keeps its
        // place.
        val html = """window.masterPlaylist = { params: { 'token': 't1', 'expires': '9', }, url: 'https://v.to/p/1?b=1&token=old', }"""
        assertEquals("https://v.to/p/1?b=1&token=t1&expires=9&h=1&lang=", VixSrcParser.masterPlaylist(html))
        // The match ignores case and the trailing "(US)".
        assertEquals(true, VixSrcParser.titleMatches("the office", "The Office (US)"))
    }

    @Test
    fun reCloudCountsAiredEpisodesAndPicksSubtitles() {
        // One media entry is read from data.Page.media; single() fails on any other count.
        val media = ReCloudParser.searchMedia("""{"data":{"Page":{"media":[{"id":1,"status":"RELEASING","episodes":12,
            "nextAiringEpisode":{"episode":5},"title":{"romaji":"A 2nd Season"}}]}}}""").single()
        // With nextAiringEpisode.episode at 5, episodes 1 to 4 have aired, so the count is 4 and
        // not the total of 12.
        assertEquals(4, ReCloudParser.airedEpisodes(media))
        // "2nd Season" in the romaji title becomes "Season 2".
        assertEquals("A Season 2", ReCloudParser.displayTitle(media))
        val streams = ReCloudParser.streams("""{"sources":[{"file":"/m.m3u8"},{"file":"http://x/m.m3u8"}],"tracks":[
            {"file":"/a1.vtt","label":"Arabic - Signs"},{"file":"/a2.vtt","label":"Arabic"},{"file":"/e.vtt","label":"English","kind":"thumbnails"}]}""", "https://r.io")!!
        assertEquals(listOf("https://r.io/m.m3u8"), streams.playlists)
        assertEquals(listOf("Arabic" to "https://r.io/a2.vtt"), streams.subtitles.map { it.label to it.url })
    }
}
