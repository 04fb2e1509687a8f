package com.elvarex.cloudstream3.ui.wolf

import android.content.Context
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.cartoons.CartoonEra
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogCategory
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogGenre
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogQuery
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogRegion
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogSort
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogStatus
import com.elvarex.cloudstream3.contentlayer.catalog.DiscoveryKind
import com.elvarex.cloudstream3.contentlayer.catalog.DiscoveryTile
import com.elvarex.cloudstream3.contentlayer.regional.ArabCountry
import com.elvarex.cloudstream3.contentlayer.regional.CatalogCollection
import com.elvarex.cloudstream3.contentlayer.regional.CatalogEra
import com.elvarex.cloudstream3.contentlayer.regional.RegionalShelf
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import kotlin.text.Regex

/**
 * Translatable Wolf label resolver for the catalog.
 *
 * Providers send English constants ([CatalogCategory]/[CatalogGenre]); this is where those
 * constants become UI text, Arabic when the app language is Arabic, English otherwise
 * (via [com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage.isArabic]).
 */
object WolfCatalogLabels {

    /** Display label for a lane. Returns null for dynamic/custom properties shown as provided. */
    fun category(context: Context, category: CatalogCategory, world: MediaKind): String? {
        // REGION, GENRE and OTHER return null because their text depends on the query's region,
        // genre or raw title, which title() resolves. ALL, COMPLETED, MOVIES and SERIES pick their
        // string by world.
        val res = when (category) {
            CatalogCategory.ALL -> when (world) {
                MediaKind.Anime -> R.string.wolf_catalog_cat_all_anime
                MediaKind.TvSeries -> R.string.wolf_nav_series
                MediaKind.Movie -> R.string.wolf_nav_movies
            }
            CatalogCategory.LATEST_EPISODES -> R.string.wolf_catalog_cat_latest_episodes
            CatalogCategory.NEW_THIS_WEEK -> R.string.wolf_catalog_cat_new_this_week
            CatalogCategory.AIRING -> R.string.wolf_catalog_cat_airing
            CatalogCategory.FEATURED -> R.string.wolf_catalog_cat_featured
            CatalogCategory.POPULAR -> R.string.wolf_catalog_cat_popular
            CatalogCategory.RECENTLY_ADDED -> R.string.wolf_catalog_cat_recently_added
            CatalogCategory.COMPLETED -> if (world == MediaKind.Anime) {
                R.string.wolf_catalog_cat_completed
            } else {
                R.string.wolf_catalog_cat_completed_general
            }
            CatalogCategory.TOP_RATED -> R.string.wolf_catalog_cat_top_rated
            CatalogCategory.MOVIES -> if (world == MediaKind.Anime) {
                R.string.wolf_catalog_cat_anime_movies
            } else {
                R.string.wolf_nav_movies
            }
            CatalogCategory.SERIES -> if (world == MediaKind.Anime) {
                R.string.wolf_catalog_cat_anime_series
            } else {
                R.string.wolf_nav_series
            }
            CatalogCategory.RAMADAN -> R.string.wolf_catalog_cat_ramadan
            CatalogCategory.SHOWS -> R.string.wolf_catalog_cat_shows
            CatalogCategory.DUBBED -> R.string.wolf_catalog_cat_dubbed
            CatalogCategory.REGION, CatalogCategory.GENRE, CatalogCategory.OTHER -> return null
        }
        return context.getString(res)
    }

    /**
     * Display label for a catalog row, driven by the typed [CatalogQuery]. A query with a
     * regional or cartoon collection carries its own composed label; everything else falls
     * back to the category/genre/region labels or the raw provider title.
     */
    fun title(context: Context, query: CatalogQuery, rawTitle: String): String {
        // Cartoon collections are checked before the generic collection branch because
        // collection() would give them only the bare family label, or the theatre wording when a
        // country is set, and lose the kind and era parts built by cartoons().
        if (query.collection == com.elvarex.cloudstream3.contentlayer.regional.CatalogCollection.CLASSIC_CARTOONS)
            return cartoons(context, query)
        // Regional rows label from the enums, not from provider title text.
        query.collection?.let {
            // Any other collection wins over year, category, genre and region, so the provider's
            // row title is never shown for a regional row.
            return collection(context, it, query.country, query.era)
        }
        // A plain year row is folded onto the year-lane label.
        if (query.year != null && query.category == CatalogCategory.ALL
            && query.genre == null && query.region == null
        ) {
            return context.getString(R.string.wolf_catalog_lane_year, query.year.toString())
        }
        // Reached for rows with no collection that are not bare year rows.
        return title(context, query.category, query.genre, rawTitle, query.world, query.region)
    }

    /**
     * A regional shelf defines its category as [CatalogCategory.REGION]; the row title is the
     * REGION label, not the genre.
     */
    fun title(context: Context, category: CatalogCategory, genre: CatalogGenre?, rawTitle: String, world: MediaKind, region: CatalogRegion? = null): String {
        return when (category) {
            // A REGION or GENRE row with no region or genre set shows the provider's raw title.
            CatalogCategory.REGION -> region?.let { region(context, it) } ?: rawTitle
            CatalogCategory.GENRE -> genre?.let { genre(context, it) } ?: rawTitle
            // other() returns null when no lane matches, so unmatched OTHER titles are shown as
            // provided.
            CatalogCategory.OTHER -> other(context, rawTitle) ?: rawTitle
            else -> category(context, category, world) ?: rawTitle
        }
    }

    /** Token classes stripped before deciding the lane of an OTHER title. */
    private val arabicScript = Regex("[\u0600-\u06ff]")
    /**
     * Entries must be lowercase and already in normalized form (bare ا, ه for ة, ي for ى), because
     * they are compared against normalized tokens. A spelling that normalization would change
     * never matches.
     */
    private val kindWords = setOf("افلام", "فيلم", "مسلسلات", "مسلسل", "movies", "movie", "films", "series")
    /**
     * Anchored, so only a whole four-digit token from 1900 to 2099 counts as a year. "2023"
     * matches. "2023s" and "1899" do not.
     */
    private val yearWord = Regex("^(19|20)\\d{2}$")

    /**
     * Maps an `OTHER` title onto a lane label by its normalized tokens: kind words are dropped,
     * a year is pulled out, and the remaining words pick the lane. Returns null when no lane
     * matches, so the caller shows the raw provider text.
     */
    private fun other(context: Context, rawTitle: String): String? {
        // Spelling variants are folded before matching: lowercase, alef with hamza or madda to
        // bare alef, ة to ه, ى to ي. The title is then split on runs of whitespace, '-', '_', ':'
        // and '|'. Example: "أفلام العيد - 2023" gives ["افلام", "العيد", "2023"].
        val tokens = rawTitle
            .lowercase()
            .replace(Regex("[أإآ]"), "ا")
            .replace('ة', 'ه')
            .replace('ى', 'ي')
            .split(Regex("[\\s\\-_:|]+"))
            .filter { it.isNotBlank() }
        // Years are pulled out, not dropped.
        val year = tokens.firstOrNull { yearWord.matches(it) }
        // Only the first year found is extracted; every token equal to it is removed. A second,
        // different year stays in core, so no lane list can match and the raw title is shown.
        val core = tokens.filterNot { it in kindWords || it == year }
        // A bare year with no lane word is a year lane.
        if (core.isEmpty() && year != null) return context.getString(R.string.wolf_catalog_lane_year, year)
        return when {
            // Lane words must be the whole remaining core. Any extra word gives null. Example:
            // ["افلام", "العيد", "2023"] leaves core ["العيد"] and year "2023", giving the Eid
            // label with "2023". Without a year it is the plain Eid label.
            core == listOf("العيد") -> year
                ?.let { context.getString(R.string.wolf_catalog_lane_eid_year, it) }
                ?: context.getString(R.string.wolf_catalog_lane_eid)
            core == listOf("انمي") || core == listOf("كرتون") || core == listOf("انيميشن") ->
                context.getString(R.string.wolf_catalog_lane_animation)
            core == listOf("سلاسل") ->
                context.getString(R.string.wolf_catalog_lane_collections)
            // No lane matches — show the raw provider text.
            else -> null
        }
    }

    fun region(context: Context, region: CatalogRegion): String {
        val res = when (region) {
            CatalogRegion.ARABIC -> R.string.wolf_catalog_region_arabic
            CatalogRegion.TURKISH -> R.string.wolf_catalog_region_turkish
            CatalogRegion.FOREIGN -> R.string.wolf_catalog_region_foreign
            CatalogRegion.KOREAN -> R.string.wolf_catalog_region_korean
            CatalogRegion.ASIAN -> R.string.wolf_catalog_region_asian
            CatalogRegion.INDIAN -> R.string.wolf_catalog_region_indian
        }
        return context.getString(res)
    }

    fun genre(context: Context, genre: CatalogGenre): String {
        val res = when (genre) {
            CatalogGenre.ACTION -> R.string.wolf_catalog_genre_action
            CatalogGenre.ADVENTURE -> R.string.wolf_catalog_genre_adventure
            CatalogGenre.COMEDY -> R.string.wolf_catalog_genre_comedy
            CatalogGenre.DRAMA -> R.string.wolf_catalog_genre_drama
            CatalogGenre.FANTASY -> R.string.wolf_catalog_genre_fantasy
            CatalogGenre.SCI_FI -> R.string.wolf_catalog_genre_sci_fi
            CatalogGenre.ROMANCE -> R.string.wolf_catalog_genre_romance
            CatalogGenre.HORROR -> R.string.wolf_catalog_genre_horror
            CatalogGenre.MYSTERY -> R.string.wolf_catalog_genre_mystery
            CatalogGenre.SPORTS -> R.string.wolf_catalog_genre_sports
            CatalogGenre.SLICE_OF_LIFE -> R.string.wolf_catalog_genre_slice_of_life
            CatalogGenre.SUPERNATURAL -> R.string.wolf_catalog_genre_supernatural
            CatalogGenre.MECHA -> R.string.wolf_catalog_genre_mecha
            CatalogGenre.PSYCHOLOGICAL -> R.string.wolf_catalog_genre_psychological
            CatalogGenre.SCHOOL -> R.string.wolf_catalog_genre_school
            CatalogGenre.HISTORICAL -> R.string.wolf_catalog_genre_historical
            CatalogGenre.MUSIC -> R.string.wolf_catalog_genre_music
            CatalogGenre.ISEKAI -> R.string.wolf_catalog_genre_isekai
            CatalogGenre.SHOUNEN -> R.string.wolf_catalog_genre_shounen
            CatalogGenre.SEINEN -> R.string.wolf_catalog_genre_seinen
            CatalogGenre.SHOUJO -> R.string.wolf_catalog_genre_shoujo
            CatalogGenre.THRILLER -> R.string.wolf_catalog_genre_thriller
            CatalogGenre.CRIME -> R.string.wolf_catalog_genre_crime
            CatalogGenre.FAMILY -> R.string.wolf_catalog_genre_family
            CatalogGenre.ANIMATION -> R.string.wolf_catalog_genre_animation
            CatalogGenre.WAR -> R.string.wolf_catalog_genre_war
            CatalogGenre.DOCUMENTARY -> R.string.wolf_catalog_genre_documentary
        }
        return context.getString(res)
    }

    /**
     * Converts ONE provider tag for display, or null when the tag should not be shown.
     *
     * A tag that maps onto the shared genre taxonomy is shown with its translated label.
     * Arabic-script tags are dropped in English UI; other tags pass through as provided.
     */
    fun genreTag(raw: String, arabicUi: Boolean, label: (CatalogGenre) -> String): String? {
        // Blank or whitespace-only tags are dropped, and surrounding whitespace is trimmed from
        // the rest.
        val tag = raw.trim().takeIf { it.isNotEmpty() } ?: return null
        // The taxonomy lookup comes before the script check. A tag that maps to a genre is shown
        // with its translated label even in English UI, and only unmapped Arabic-script tags are
        // dropped.
        val canonical = CatalogGenre.fromLabel(tag)
        if (canonical != null) return label(canonical)
        // Any single character in U+0600..U+06FF marks the tag as Arabic script, including
        // mixed-script tags.
        if (!arabicUi && arabicScript.containsMatchIn(tag)) return null
        return tag
    }

    /**
     * [genreTag] over a whole tag list: mapping can collapse distinct inputs onto one label,
     * so the result is deduplicated while the provider's own order (and the display cap)
     * survives.
     */
    fun genreTags(
        raw: List<String>,
        arabicUi: Boolean,
        label: (CatalogGenre) -> String,
        limit: Int = 4,
    ): List<String> = raw.mapNotNull { genreTag(it, arabicUi, label) }.distinct().take(limit)

    /** Android convenience for [genreTags] using the shared genre labels. */
    fun genreTags(context: Context, raw: List<String>, limit: Int = 4): List<String> =
        genreTags(raw, AnimeTvLanguage.isArabic(context), { genre(context, it) }, limit)

    // ---- Discovery labels ----------------------------------------------------------------

    /** Group header for one facet kind. Typed on the producer's [DiscoveryKind]. */
    fun discoveryGroup(context: Context, kind: DiscoveryKind, world: MediaKind): String {
        val res = when (kind) {
            DiscoveryKind.GENRE -> R.string.wolf_discovery_genre
            DiscoveryKind.YEAR -> R.string.wolf_discovery_year
            DiscoveryKind.REGION -> R.string.wolf_discovery_region
            DiscoveryKind.STATUS -> R.string.wolf_discovery_status
            DiscoveryKind.TYPE -> if (world == MediaKind.Anime) {
                R.string.wolf_discovery_type_anime
            } else {
                R.string.wolf_discovery_type
            }
            DiscoveryKind.COLLECTION -> R.string.wolf_discovery_collections
        }
        return context.getString(res)
    }

    /**
     * Tile caption for a facet. Uses the same converters a chip row would use and keys on
     * the typed [DiscoveryTile.kind] rather than on group-header text.
     */
    fun tile(context: Context, tile: DiscoveryTile): String {
        val query = tile.query
        val facet: String? = when (tile.kind) {
            DiscoveryKind.GENRE -> query.genre?.let { genre(context, it) }
            DiscoveryKind.YEAR -> query.year?.toString()
            DiscoveryKind.REGION -> query.region?.let { region(context, it) }
            // The status facet is found by matching the query's category against each
            // CatalogStatus's category. If none matches, the facet is null and the tile uses the
            // row title.
            DiscoveryKind.STATUS ->
                CatalogStatus.entries.firstOrNull { it.category == query.category }
                    ?.let { status(context, it) }
            // These kinds have no facet converter and always caption with the query-based row
            // title.
            DiscoveryKind.TYPE, DiscoveryKind.COLLECTION -> null
        }
        // Without a facet label the tile falls back to the query-based row title.
        return facet ?: title(context, query, tile.title)
    }

    fun status(context: Context, status: CatalogStatus): String {
        val res = when (status) {
            CatalogStatus.AIRING -> R.string.wolf_catalog_status_airing
            CatalogStatus.COMPLETED -> R.string.wolf_catalog_status_completed
        }
        return context.getString(res)
    }

    fun sort(context: Context, sort: CatalogSort): String {
        val res = when (sort) {
            CatalogSort.DEFAULT -> R.string.wolf_catalog_sort_default
            CatalogSort.TITLE -> R.string.wolf_catalog_sort_title
            CatalogSort.YEAR_DESC -> R.string.wolf_catalog_sort_year
        }
        return context.getString(res)
    }

    fun country(context: Context, country: ArabCountry): String {
        val res = when (country) {
            ArabCountry.QATAR -> R.string.wolf_country_qa
            ArabCountry.KUWAIT -> R.string.wolf_country_kw
            ArabCountry.SAUDI -> R.string.wolf_country_sa
            ArabCountry.UAE -> R.string.wolf_country_ae
            ArabCountry.BAHRAIN -> R.string.wolf_country_bh
            ArabCountry.OMAN -> R.string.wolf_country_om
            ArabCountry.EGYPT -> R.string.wolf_country_eg
            ArabCountry.SYRIA -> R.string.wolf_country_sy
            ArabCountry.LEBANON -> R.string.wolf_country_lb
            ArabCountry.IRAQ -> R.string.wolf_country_iq
            ArabCountry.JORDAN -> R.string.wolf_country_jo
            ArabCountry.PALESTINE -> R.string.wolf_country_ps
            ArabCountry.YEMEN -> R.string.wolf_country_ye
            ArabCountry.MOROCCO -> R.string.wolf_country_ma
            ArabCountry.ALGERIA -> R.string.wolf_country_dz
            ArabCountry.TUNISIA -> R.string.wolf_country_tn
            ArabCountry.LIBYA -> R.string.wolf_country_ly
            ArabCountry.SUDAN -> R.string.wolf_country_sd
        }
        return context.getString(res)
    }

    /** Adjective form of a country, for composed headers. */
    fun countryAdjective(context: Context, country: ArabCountry): String {
        val res = when (country) {
            ArabCountry.QATAR -> R.string.wolf_country_adj_qa
            ArabCountry.KUWAIT -> R.string.wolf_country_adj_kw
            ArabCountry.SAUDI -> R.string.wolf_country_adj_sa
            ArabCountry.UAE -> R.string.wolf_country_adj_ae
            ArabCountry.BAHRAIN -> R.string.wolf_country_adj_bh
            ArabCountry.OMAN -> R.string.wolf_country_adj_om
            ArabCountry.EGYPT -> R.string.wolf_country_adj_eg
            ArabCountry.SYRIA -> R.string.wolf_country_adj_sy
            ArabCountry.LEBANON -> R.string.wolf_country_adj_lb
            ArabCountry.IRAQ -> R.string.wolf_country_adj_iq
            ArabCountry.JORDAN -> R.string.wolf_country_adj_jo
            ArabCountry.PALESTINE -> R.string.wolf_country_adj_ps
            ArabCountry.YEMEN -> R.string.wolf_country_adj_ye
            ArabCountry.MOROCCO -> R.string.wolf_country_adj_ma
            ArabCountry.ALGERIA -> R.string.wolf_country_adj_dz
            ArabCountry.TUNISIA -> R.string.wolf_country_adj_tn
            ArabCountry.LIBYA -> R.string.wolf_country_adj_ly
            ArabCountry.SUDAN -> R.string.wolf_country_adj_sd
        }
        return context.getString(res)
    }

    /**
     * A regional collection's row header, composed from its shelf, country and era.
     * With no country it falls back to the collection's own label.
     */
    fun collection(context: Context, collection: CatalogCollection, country: ArabCountry?, era: CatalogEra?): String {
        val base = when {
            // With a country, the collection's own label is ignored. A SERIES shelf gets the
            // country-series wording, and every other shelf gets the theatre wording. Both use the
            // adjective form of the country.
            country != null && collection.shelf == RegionalShelf.SERIES ->
                context.getString(R.string.wolf_regional_country_series, countryAdjective(context, country))
            country != null ->
                context.getString(R.string.wolf_regional_country_theatre, countryAdjective(context, country))
            else -> {
                val res = when (collection) {
                    CatalogCollection.GULF_SERIES -> R.string.wolf_regional_gulf_series
                    CatalogCollection.GULF_THEATRE -> R.string.wolf_regional_gulf_theatre
                    CatalogCollection.ARABIC_THEATRE -> R.string.wolf_regional_arabic_theatre
                    CatalogCollection.CLASSIC_CARTOONS -> R.string.wolf_cartoons_classic
                }
                context.getString(res)
            }
        }
        // The era, when set, is inserted into a wrapper string together with the base, so it also
        // applies to the country-composed headers.
        if (era == null) return base
        val eraRes = when (era) {
            CatalogEra.CLASSIC -> R.string.wolf_regional_classic_adj
            CatalogEra.MODERN -> R.string.wolf_regional_modern_adj
        }
        return context.getString(R.string.wolf_regional_with_era, base, context.getString(eraRes))
    }

    /**
     * Classic-cartoon row header: the family label plus a kind part from the query's
     * [CatalogCategory] and an era part when the query's decade maps to a [CartoonEra].
     */
    private fun cartoons(context: Context, query: CatalogQuery): String {
        val base = context.getString(R.string.wolf_cartoons_classic)
        val kind = when (query.category) {
            CatalogCategory.MOVIES -> context.getString(R.string.wolf_cartoons_movies)
            CatalogCategory.SERIES -> context.getString(R.string.wolf_cartoons_series)
            else -> null // other rows stay family-only
        }
        // A decade that CartoonEra.fromDecade does not map (including a null one, if it accepts
        // that) adds no era part.
        val eraText: String? = CartoonEra.fromDecade(query.decade)?.let { cartoonEra(context, it) }
        val parts = listOfNotNull(kind, eraText)
        // Rows that are neither MOVIES nor SERIES and have no mapped era get the bare family
        // label.
        if (parts.isEmpty()) return base
        // Kind comes before era, joined by " · ". Example: MOVIES with an eighties decade gives
        // the family label wrapped with "<movies> · <80s>".
        return context.getString(R.string.wolf_cartoons_with_part, base, parts.joinToString(" · "))
    }

    /** Era label for classic cartoons. */
    fun cartoonEra(context: Context, era: CartoonEra): String = when (era) {
        CartoonEra.SEVENTIES -> context.getString(R.string.wolf_cartoons_era_70s)
        CartoonEra.EIGHTIES -> context.getString(R.string.wolf_cartoons_era_80s)
        CartoonEra.NINETIES -> context.getString(R.string.wolf_cartoons_era_90s)
        // Unlike decade(), the end year here is fixed at 2005 rather than decade + 9. The start
        // comes from era.decade.
        CartoonEra.EARLY_2000S -> context.getString(R.string.wolf_regional_decade, era.decade, 2005)
    }

    /** A decade label from its first and last year. */
    fun decade(context: Context, decade: Int): String =
        context.getString(R.string.wolf_regional_decade, decade, decade + 9)
}
