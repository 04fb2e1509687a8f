/*
 * Stand-in for the AniList GraphQL API (graphql.anilist.co), not part of the app: the title search
 * (Page.media by `s`) and one entry by `id` that ReCloud asks for, rendered from
 * stubs/sites/titles.json. Each season of a series is its own entry (id = title id * 10 + season),
 * a later season with its TV prequel; a movie is one MOVIE entry. The schedule's query for entries by
 * `ids` is answered too; an entry listed in stubs/schedule/shows.json is RELEASING: its next episode
 * (the one after those the sites hold) airs at the next of its weekly slots after the request (ScheduleData).
 */
package stubs

import com.sun.net.httpserver.HttpExchange

object AniListStub {
    private data class Entry(val id: Int, val title: StubTitle, val season: Int?)

    private fun entries() = SiteData.titles.flatMap { t ->
        if (t.movie) listOf(Entry(t.id * 10, t, null)) else t.seasons.indices.map { Entry(t.id * 10 + it + 1, t, it + 1) }
    }

    private fun Entry.media(relations: Boolean): Map<String, Any?> {
        val name = if (season == null || season == 1) title.en else "${title.en} Season $season"
        val airing = ScheduleData.byAniList(id)
        return mapOf(
            "id" to id, "idMal" to null, "title" to mapOf("romaji" to name, "english" to name, "native" to null),
            "episodes" to (season?.let { title.seasons[it - 1] } ?: 1), "status" to if (airing != null) "RELEASING" else "FINISHED",
            "nextAiringEpisode" to airing?.let { a ->
                mapOf("airingAt" to a.airsAt(a.nextNumber()!!)!!.epochSecond, "episode" to (season?.let { title.seasons[it - 1] } ?: 1) + 1)
            },
            "coverImage" to mapOf("large" to "https://s4.anilist.co/file/${title.slug}.jpg"), "bannerImage" to null,
            "format" to if (season == null) "MOVIE" else "TV", "seasonYear" to title.year + (season ?: 1) - 1,
            "description" to title.plot, "genres" to title.genres,
        ) + if (relations) mapOf("relations" to mapOf("edges" to
            if ((season ?: 1) > 1) listOf(mapOf("relationType" to "PREQUEL", "node" to mapOf("format" to "TV"))) else emptyList()))
        else emptyMap()
    }

    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        if (method != "POST") return notFound()
        val variables = SiteData.json.readTree(body).path("variables")
        when {
            variables.has("s") -> json(mapOf("data" to mapOf("Page" to mapOf("media" to
                entries().filter { it.title.matches(variables.path("s").asText()) }.map { it.media(false) }))))
            variables.has("ids") -> json(mapOf("data" to mapOf("Page" to mapOf("media" to
                entries().filter { e -> variables.path("ids").any { it.asInt() == e.id } }.map { it.media(false) }))))
            variables.has("id") -> {
                val entry = entries().firstOrNull { it.id == variables.path("id").asInt() }
                json(mapOf("data" to mapOf("Media" to entry?.media(true))))
            }
            else -> reply(400, "{\"errors\":[{\"message\":\"unknown query\"}]}", "application/json")
        }
    }
}
