/*
 * Stand-in for the Akwam site (ak.sv), not part of the app: the filtered /movies, /series and
 * /shows lists (section, category, year, language, page) and the title pages with the facts the
 * site states (production country, year, language) and its category badges, rendered from
 * stubs/sites/titles.json. Arab titles sit in section 29, Japanese ones in 33 (Asian); animated
 * titles that are not Arab are the site's Arabic-dubbed cartoons (category 71).
 */
package stubs

import com.sun.net.httpserver.HttpExchange

object AkwamStub {
    const val HOST = "ak.sv"
    private const val PAGE_SIZE = 1
    private val countries = mapOf("الكويتي" to "الكويت", "المصري" to "مصر", "الياباني" to "اليابان")
    private val arab = setOf("الكويتي", "المصري")
    private val genreCodes = mapOf("دراما" to 23, "عائلي" to 33, "مغامرة" to 19, "رسوم متحركة" to 30)
    private const val DUBBED = 71

    private fun section(t: StubTitle) = when (t.nationality) {
        in arab -> 29
        "الياباني" -> 33
        else -> 30
    }

    /** Category code to badge label for one title. */
    private fun categories(t: StubTitle): Map<Int, String> {
        val codes = t.genres.mapNotNull { g -> genreCodes[g]?.let { it to g } }.toMap()
        return if (30 in codes && t.nationality !in arab) codes + (DUBBED to "مدبلج") else codes
    }

    private fun page(t: StubTitle) = "https://$HOST/${if (t.movie) "movie" else "series"}/${t.id}/${t.slug}"

    fun handle(exchange: HttpExchange): Unit = with(StubRequest(exchange)) {
        val m = Regex("""^/(movie|series)/(\d+)/[a-z0-9-]+$""").matchEntire(path)
        when {
            path == "/movies" || path == "/series" || path == "/shows" -> list(path)
            m != null -> {
                val t = SiteData.byId(m.groupValues[2].toInt())?.takeIf { it.movie == (m.groupValues[1] == "movie") }
                    ?: return notFound()
                val arabic = t.nationality in arab
                html("<title>${esc(t.ar)} | اكوام</title>",
                    "<h1 class=\"entry-title\">${esc(t.ar)}</h1>" +
                        "<div><span>انتاج : </span><span>${esc(countries[t.nationality] ?: t.nationality)}</span></div>" +
                        "<div><span>السنة : </span><span>${t.year}</span></div>" +
                        "<div><span>اللغة : </span><span>${if (arabic) "العربية" else "اليابانية"}</span></div>" +
                        categories(t).entries.joinToString("") { (code, label) ->
                            "<a href=\"https://$HOST/${if (t.movie) "movies" else "series"}?category=$code\" class=\"badge badge-light\">${esc(label)}</a>"
                        } +
                        "<p>${esc(t.plot)}</p>")
            }
            else -> notFound()
        }
    }

    /** One page of a list; every filter left out or 0 lets all titles through. */
    private fun StubRequest.list(path: String) {
        fun param(name: String) = query[name]?.toIntOrNull() ?: 0
        val found = if (path == "/shows") emptyList() else SiteData.titles.filter { t ->
            t.movie == (path == "/movies") &&
                (param("section") == 0 || section(t) == param("section")) &&
                (param("category") == 0 || param("category") in categories(t)) &&
                (param("year") == 0 || t.year == param("year")) &&
                param("language") == 0
        }
        val page = query["page"]?.toIntOrNull() ?: 1
        val shown = found.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE)
        val next = if (found.size > page * PAGE_SIZE) "<a class=\"page-link\" rel=\"next\" href=\"$path?page=${page + 1}\">التالي</a>" else ""
        html("<title>اكوام</title>", shown.joinToString("") { t ->
            "<div class=\"entry-box\"><a href=\"${page(t)}\" class=\"box\"><img data-src=\"${t.poster(HOST)}\" alt=\"\"></a>" +
                "<h3 class=\"entry-title\"><a href=\"${page(t)}\">${esc(t.ar)}</a></h3><span class=\"badge-year\">${t.year}</span></div>"
        } + next)
    }
}
