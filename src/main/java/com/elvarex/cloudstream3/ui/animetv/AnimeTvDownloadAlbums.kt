package com.elvarex.cloudstream3.ui.animetv

import com.elvarex.cloudstream3.contentlayer.normalize.SiteTitleCleaner
import com.elvarex.cloudstream3.contentlayer.regional.ProductionCountry

/**
 * Groups downloads into albums: one per show, across its seasons, and one per movie.
 */
object AnimeTvDownloadAlbums {

    /**
     * A missing season sorts as 0, before season 1, and a missing episode sorts after every
     * numbered one.
     */
    data class Entry(
        val id: Int,
        val title: String,
        val season: Int?,
        val episode: Int?,
    )

    /** Album order: the season, then the episode, then the id. */
    val order: Comparator<Entry> = compareBy(
        { it.season ?: 0 },
        { it.episode ?: Int.MAX_VALUE },
        { it.id },
    )

    /**
     * Token that marks a season inside a title
     */
    private val seasonToken = Regex("""\ss\d+(?=\s|$)""")

    /**
     * Key each movie as its own album, and group the episodes of a series by name.
     */
    fun keys(members: Collection<Member>): Map<Int, String> {
        // Series whose titles reduce to the same name key share one album key, even across
        // seasons.
        val byName = mutableMapOf<String, String>()
        val out = mutableMapOf<Int, String>()
        // Only the first member of each parent id is keyed; later members with that id are
        // ignored.
        members.distinctBy { it.parentId }.forEach { member ->
            val name = if (member.movie) "" else nameKey(member.title)
            out[member.parentId] = when {
                // Movies, and titles that clean to a blank name, get a key of their own from the
                // parent id, so they never merge.
                name.isBlank() -> "p${member.parentId}"
                else -> byName.getOrPut(name) { "t:$name" }
            }
        }
        return out
    }

    /** The canonical title, its season marker cut. */
    fun nameKey(title: String): String {
        val parts = SiteTitleCleaner.clean(title)
        // Absent parts are dropped, and the remaining ones are joined with "|" after the season
        // token is cut.
        return listOfNotNull(parts.arabic, parts.latin)
            .map { seasonToken.replace(it, "") }
            .joinToString("|", transform = ProductionCountry::fold)
    }

    data class Member(val parentId: Int, val title: String, val movie: Boolean)

    /**
     * The albums by title, case-insensitively. The key breaks ties between titles named alike.
     */
    fun <T> sortAlbums(
        albums: List<T>,
        title: (T) -> String,
        key: (T) -> String,
    ): List<T> =
        albums.sortedWith(compareBy({ title(it).lowercase() }, { key(it) }))
}
