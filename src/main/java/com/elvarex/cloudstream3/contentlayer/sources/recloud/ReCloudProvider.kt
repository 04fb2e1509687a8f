/*
 * Builds an anime source from AniList metadata, with episodes played from an embed player hosted
 * at mainUrl. search and load query AniList's GraphQL API through the aniList helper, and
 * ReCloudParser turns each reply into titles, episode counts and URLs. load stores each episode as
 * a data string, and loadLinks later decodes that string. streams then fetches the embed page,
 * follows the sources endpoint found in it and parses the playlists and subtitles. One rate gate
 * in the companion object is shared by every instance, so all AniList traffic from this provider
 * is spaced and backed off together.
 */
package com.elvarex.cloudstream3.contentlayer.sources.recloud

import com.elvarex.api.Log
import com.elvarex.cloudstream3.DubStatus
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.LoadResponse.Companion.addAniListId
import com.elvarex.cloudstream3.LoadResponse.Companion.addMalId
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.ShowStatus
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.addEpisodes
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.contentlayer.schedule.RateGate
import com.elvarex.cloudstream3.contentlayer.sources.common.BuiltInSource
import com.elvarex.cloudstream3.mainPageOf
import com.elvarex.cloudstream3.newAnimeLoadResponse
import com.elvarex.cloudstream3.newAnimeSearchResponse
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newSubtitleFile
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import com.elvarex.cloudstream3.utils.Qualities
import com.elvarex.cloudstream3.utils.newExtractorLink
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** An AniList title backed by a cdn.4animo.xyz player, offered as one more source. */
class ReCloudProvider : MainAPI(), BuiltInSource {

  companion object {
    const val NAME = "ReCloud"
    private const val TAG = "ReCloud"
    private const val ANILIST = "https://graphql.anilist.co"

    /**
     * Timeout in seconds for the embed page and sources requests made by streams.
     */
    private const val REQUEST_TIMEOUT_S = 8L

    /**
     * Sent only with the embed page request; the sources request uses the embed URL as its referer
     * instead.
     */
    private const val EMBED_REFERER = "https://google.com/"

    /** Spaces AniList calls at least one second apart. */
    private val aniListGate = RateGate(1_000L)
    /**
     * AniList posts get ten seconds, two more than the player requests.
     */
    private const val ANILIST_TIMEOUT_S = 10L

    /** How long the gate stays closed after AniList answers 429. */
    private const val ANILIST_BACKOFF_MS = 30_000L
  }

  override var name: String = NAME
  override var mainUrl: String = "https://cdn.4animo.xyz"
  override var lang: String = "ar"
  override val hasMainPage = false
  override val supportedTypes = setOf(TvType.Anime, TvType.AnimeMovie)
  override val hasDownloadSupport = false

  override val mainPage =
    mainPageOf(
      "anime" to "Anime",
    )

  override val preferredSubtitleLanguages = ReCloudParser.subtitleLanguages

  // Search cards carry the English title as their other name.
  override val otherNameIsTitle = true

  /**
   * Browser User-Agent sent with both player requests; AniList calls do not carry it.
   */
  private val pageHeaders =
    mapOf(
      "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36",
    )

  override suspend fun search(query: String): List<SearchResponse> {
    val term = query.trim()
    // Trimming comes first, so " a " has length 1 and returns empty without any network call.
    if (term.length < 2) return emptyList()

    // A null from aniList (error, timeout, 429 or other non-200 reply) yields an empty list, and
    // perPage caps results at twelve.
    val data =
      aniList(
        "query(\$s:String){Page(perPage:12){media(search:\$s,type:ANIME,isAdult:false){id idMal title{romaji english native} episodes status nextAiringEpisode{episode} coverImage{large extraLarge} bannerImage format seasonYear description genres}}}",
        buildJsonObject { put("s", term) },
      ) ?: return emptyList()

    return ReCloudParser.searchMedia(data)
      .filter { media ->
        // The unaired guard is load-bearing: a catalog entry is not a playable title.
        ReCloudParser.airedEpisodes(media) > 0 && !ReCloudParser.isPromo(media)
      }
      .mapNotNull { media ->
        val title = ReCloudParser.displayTitle(media) ?: return@mapNotNull null
        val movie = ReCloudParser.isMovie(media)
        // The card URL embeds the AniList id, which load recovers through anilistIdOf.
        newAnimeSearchResponse(title, ReCloudParser.animeUrl(mainUrl, media.id), if (movie) TvType.AnimeMovie else TvType.Anime, false) {
          posterUrl = media.coverImage?.extraLarge ?: media.coverImage?.large
          year = media.seasonYear
          otherName = ReCloudParser.englishTitle(media)
        }
      }
  }

  override suspend fun load(url: String): LoadResponse? {
    // A URL from which no AniList id can be parsed loads nothing.
    val anilistId = ReCloudParser.anilistIdOf(url) ?: return null

    val data =
      aniList(
        "query(\$id:Int){Media(id:\$id,type:ANIME){id idMal title{romaji english native} episodes status nextAiringEpisode{episode} coverImage{large extraLarge} bannerImage format seasonYear description genres relations{edges{relationType node{format}}}}}",
        buildJsonObject { put("id", anilistId) },
      ) ?: return null

    val media = ReCloudParser.media(data) ?: return null
    val title = ReCloudParser.displayTitle(media) ?: return null
    val aired = ReCloudParser.airedEpisodes(media)

    // An upcoming title has no episode the player could play; yield nothing rather than a
    // list of dead entries.
    if (aired <= 0) return null

    val movie = ReCloudParser.isMovie(media)
    val season = ReCloudParser.season(media)

    // One provider episode per aired number; the data string is all that loadLinks needs.
    val episodes =
      (1..aired).map { number ->
        newEpisode(ReCloudParser.episodeData(anilistId, number), {
          episode = number
          this.season = season
          if (!movie) name = "Episode $number"
        }, false)
      }

    return newAnimeLoadResponse(
      title,
      ReCloudParser.animeUrl(mainUrl, anilistId),
      if (movie) TvType.AnimeMovie else TvType.Anime,
    ) {
      posterUrl = media.coverImage?.extraLarge ?: media.coverImage?.large
      backgroundPosterUrl = media.bannerImage
      year = media.seasonYear
      plot = ReCloudParser.plot(media)
      tags = media.genres
      // Any status other than these two leaves showStatus null.
      showStatus =
        when (media.status) {
          "RELEASING" -> ShowStatus.Ongoing
          "FINISHED" -> ShowStatus.Completed
          else -> null
        }
      addAniListId(anilistId)
      addMalId(media.idMal)

      // Every episode is listed as Subbed, even though loadLinks may end up serving the dub.
      addEpisodes(DubStatus.Subbed, episodes)
    }
  }

  override suspend fun loadLinks(
    data: String,
    isCasting: Boolean,
    subtitleCallback: (SubtitleFile) -> Unit,
    callback: (ExtractorLink) -> Unit,
  ): Boolean {
    // Malformed data returns false before any request or callback.
    val (anilistId, episode) = ReCloudParser.parseEpisodeData(data) ?: return false

    // The dub is tried only when the sub variation answered without a stream; an error
    // fails the whole source.
    val sub = streams(anilistId, episode, "sub")
    // If sub succeeds with null, dub is tried. If sub fails, getOrNull is null and isSuccess is
    // false, so the method returns false without trying dub. A dub that fails or yields null also
    // returns false.
    val resolved =
      sub.getOrNull()
        ?: (if (sub.isSuccess) streams(anilistId, episode, "dub").getOrNull() else null)
        ?: return false

    // Both subtitles and playlists send this Origin header; subtitles add the Referer in their
    // headers, while links set it through the referer property.
    val headers = mapOf("Origin" to mainUrl)
    Log.i(TAG, "episode=$anilistId/$episode subtitles=${resolved.subtitles.map { it.label }}")

    // Subtitles are reported before any playlist, so each one is already delivered when the first
    // link arrives.
    for (subtitle in resolved.subtitles) {
      subtitleCallback(
        newSubtitleFile(subtitle.label, subtitle.url) {
          this.headers = headers + ("Referer" to "$mainUrl/")
        },
      )
    }

    // One link per playlist; the first keeps the plain source name.
    resolved.playlists.forEachIndexed { index, playlist ->
      callback(
        newExtractorLink(
          source = name,
          name = if (index == 0) name else "$name ${index + 1}",
          url = playlist,
          type = ExtractorLinkType.M3U8,
        ) {
          referer = "$mainUrl/"
          this.headers = headers
          // The playlist URL gives no quality, so each link is marked unknown; three playlists are
          // named ReCloud, ReCloud 2 and ReCloud 3.
          quality = Qualities.Unknown.value
        },
      )
    }
    // True once a variation resolved, even when it holds no playlists and no link was sent.
    return true
  }

  /**
   * Passes every request on unchanged, adding no headers of its own.
   */
  override fun getVideoInterceptor(extractorLink: ExtractorLink): Interceptor =
    Interceptor { chain -> chain.proceed(chain.request()) }

  /** Serves one audio variation, or null when this provider has neither title nor stream. */
  private suspend fun streams(anilistId: Int, episode: Int, audio: String): Result<ReCloudParser.Streams?> =
    runCatching {
      val embed = ReCloudParser.embedUrl(mainUrl, anilistId, episode, audio)
      // A 5xx status throws inside runCatching, giving a failed Result that stops loadLinks. Any
      // other unsuccessful status, such as 404, gives a successful null, so the dub can still be
      // tried.
      val embedHtml =
        app.get(embed, headers = pageHeaders, referer = EMBED_REFERER, timeout = REQUEST_TIMEOUT_S)
          .let { if (it.code >= 500) error("embed ${it.code}") else it.takeIf { response -> response.isSuccessful }?.text }
          ?: return@runCatching null

      // Null from sourcesUrl, meaning no endpoint was found in the page, also gives a successful
      // null.
      val sources =
        ReCloudParser.sourcesUrl(embedHtml, mainUrl)
          ?.let { endpoint ->
            // The sources endpoint is asked for JSON.
            app.get(endpoint, headers = pageHeaders + mapOf("Accept" to "application/json"), referer = embed, timeout = REQUEST_TIMEOUT_S)
              .let { if (it.code >= 500) error("getSources ${it.code}") else it.takeIf { response -> response.isSuccessful }?.text }
          }
          ?: return@runCatching null
      // The parser's own result, which may be null, becomes the successful value.
      ReCloudParser.streams(sources, mainUrl)
    }

  /**
   * Runs inside aniListGate.pass. Any exception, timeout or non-200 reply becomes null, so callers
   * only ever see a body or null.
   */
  private suspend fun aniList(query: String, variables: JsonObject): String? =
    aniListGate.pass {
      runCatching {
          val payload = buildJsonObject {
            put("query", query)
            put("variables", variables)
          }

          val response = app.post(
            url = ANILIST,
            headers = mapOf("Accept" to "application/json"),
            requestBody = payload.toString().toRequestBody("application/json".toMediaType()),
            timeout = ANILIST_TIMEOUT_S,
          )

          // AniList's own 429 closes the gate for the backoff period.
          if (response.code == 429) {
            // Every later pass through the shared gate is held until thirty seconds after this
            // reply.
            aniListGate.blockedUntil = System.currentTimeMillis() + ANILIST_BACKOFF_MS
          }

          // A 429 reply fails this check too, so the call that hit the limit returns null.
          response.takeIf { it.code == 200 }?.text
        }
        .getOrNull()
    }
}
