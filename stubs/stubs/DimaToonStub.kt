/*
 * Stand-in for the DimaToon site's WordPress REST API (www.dima-toon.com/wp-json/wp/v2), not part
 * of the app: the `cartoon` terms (one per season, "<name> الجزء N" from the second, a movie as
 * "فيلم <name>") with search, slug and paging, and each term's `cartoon-episode` posts, rendered
 * from stubs/sites/titles.json.
 */
package stubs

import com.sun.net.httpserver.HttpExchange

object DimaToonStub {
    private const val HOST = "www.dima-toon.com"

    private data class Term(val id: Int, val name: String, val slug: String, val title: StubTitle, val season: Int?)

    private fun terms(): List<Term> = SiteData.titles.flatMap { t ->
        if (t.movie) listOf(Term(t.id * 10, "فيلم ${t.ar}", t.slug, t, null))
        else t.seasons.indices.map { i ->
            val s = i + 1
            Term(t.id * 10 + s, if (s == 1) t.ar else "${t.ar} الجزء $s", if (s == 1) t.slug else "${t.slug}-$s", t, s)
        }
    }

    private fun count(term: Term) = term.season?.let { term.title.seasons[it - 1] } ?: 1

    private fun Term.json() = mapOf(
        "id" to id, "name" to name, "slug" to slug, "count" to count(this), "link" to "https://$HOST/cartoon/$slug/",
        "description" to "<p><img src=\"${title.poster(HOST)}\" alt=\"\"></p><p>${esc(title.plot)}</p>",
    )

    /** One page of [items] with WordPress's paging headers. */
    private fun StubRequest.paged(items: List<Map<String, Any>>, perPage: Int) {
        // A page past the last one gives an empty list with the usual headers here. For post
        // collections such as cartoon-episode, WordPress instead answers 400, saying the page
        // number is larger than the number of pages available.
        val page = query["page"]?.toIntOrNull() ?: 1
        val pages = maxOf(1, (items.size + perPage - 1) / perPage)
        json(items.drop((page - 1) * perPage).take(perPage),
            mapOf("X-WP-Total" to items.size.toString(), "X-WP-TotalPages" to pages.toString()))
    }

    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        // Any per_page value is accepted here. The WordPress REST API refuses a per_page above 100
        // with a 400 error.
        val perPage = query["per_page"]?.toIntOrNull() ?: 10
        when (path) {
            "/wp-json/wp/v2/cartoon" -> {
                val search = query["search"]
                val slug = query["slug"]
                paged(terms().filter { (search == null || it.name.contains(search.trim(), true) || it.title.matches(search)) &&
                    (slug == null || it.slug == slug) }.map { it.json() }, perPage)
            }
            "/wp-json/wp/v2/cartoon-episode" -> {
                val term = terms().firstOrNull { it.id.toString() == query["cartoon"] } ?: return json(emptyList<Any>())
                paged((1..count(term)).map { e ->
                    val key = term.title.key(term.season, term.season?.let { e })
                    val media = if (term.season == null) "<video controls src=\"${SiteData.file("dimatoon", key)}\"></video>"
                    else "<iframe src=\"${SiteData.embed("dimatoon", key)}\" allowfullscreen></iframe>"
                    mapOf("id" to term.id * 100 + e, "title" to mapOf("rendered" to if (term.season == null) term.name else "${esc(term.name)} الحلقة $e"),
                        "link" to "https://$HOST/episode/$key/", "content" to mapOf("rendered" to "<p>$media</p>"))
                }, perPage)
            }
            else -> notFound()
        }
    }
}
