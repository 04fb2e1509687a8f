package com.elvarex.cloudstream3.contentlayer.catalog

/**
 * A thematic genre lane inside a category row.
 *
 * Keywords are Arabic or English tokens that a folded label must equal
 * (see [fromLabel]).
 */
enum class CatalogGenre(val key: String, val keywords: List<String>) {
    ACTION("action", listOf("action", "اكشن", "أكشن")),
    ADVENTURE("adventure", listOf("adventure", "مغامره", "مغامرات")),
    COMEDY("comedy", listOf("comedy", "كوميدي", "كوميديا")),
    DRAMA("drama", listOf("drama", "دراما")),
    FANTASY("fantasy", listOf("fantasy", "فانتازيا", "خيال")),
    SCI_FI("sci_fi", listOf("sci fi", "science fiction", "خيال علمي")),
    ROMANCE("romance", listOf("romance", "رومانسي", "رومانسيه", "رومانس")),
    HORROR("horror", listOf("horror", "رعب")),
    MYSTERY("mystery", listOf("mystery", "غموض")),
    SPORTS("sports", listOf("sports", "sport", "رياضي", "رياضه", "رياضيه")),
    SLICE_OF_LIFE("slice_of_life", listOf("slice of life", "شريحه من الحياه")),
    SUPERNATURAL("supernatural", listOf("supernatural", "خارق للطبيعه", "خوارق")),
    MECHA("mecha", listOf("mecha", "ميكا")),
    PSYCHOLOGICAL("psychological", listOf("psychological", "نفسي")),
    SCHOOL("school", listOf("school", "مدرسي", "مدرسه")),
    HISTORICAL("historical", listOf("historical", "تاريخي")),
    MUSIC("music", listOf("music", "موسيقي", "موسيقى")),
    ISEKAI("isekai", listOf("isekai", "ايسيكاي", "عالم اخر")),
    SHOUNEN("shounen", listOf("shounen", "shonen", "شونين")),
    SEINEN("seinen", listOf("seinen", "سينين")),
    SHOUJO("shoujo", listOf("shoujo", "shojo", "شوجو")),
    THRILLER("thriller", listOf("thriller", "اثاره", "إثارة")),
    CRIME("crime", listOf("crime", "جريمه", "جريمة")),
    FAMILY("family", listOf("family", "عائلي")),
    ANIMATION("animation", listOf("animation", "انيميشن")),
    WAR("war", listOf("war film", "حربي")),
    DOCUMENTARY("documentary", listOf("documentary", "وثائقي"));

    companion object {
        /**
         * Synonyms that don't equal any canonical keyword, mapped directly to
         * the enum. Checked before the keyword lists.
         * Keys are already folded (see [SectionClassifier.fold]).
         */
        private val labelAliases: Map<String, CatalogGenre> = mapOf(
            "درامي" to DRAMA,
            "تشويق" to THRILLER,
            "suspense" to THRILLER,
            "فنتازيا" to FANTASY,
            "كوميديه" to COMEDY,              // ta-marbuta vs canonical ha
            "عائليه" to FAMILY,
            "رسوم متحركه" to ANIMATION,
            "war" to WAR,                     // the WAR keyword is "war film", so keep the raw "war" too
            "حرب" to WAR,
            "تاريخ" to HISTORICAL,            // ≠ "تاريخي"
        )

        private val WS = "\\s+".toRegex()

        /**
         * Exact, case-sensitive match on [key]; unknown keys give null.
         */
        fun fromKey(key: String?): CatalogGenre? = entries.find { it.key == key }

        /**
         * Resolve a [CatalogGenre] from a sub-category label by folding it
         * and comparing it against the aliases and every genre's folded
         * keywords. Unknown labels return `null`. A leading definite article
         * (`ال`) is stripped as a second variant when the label is long
         * enough.
         */
        fun fromLabel(label: String?): CatalogGenre? {
            if (label == null) return null
            // Trim and collapse runs of whitespace so a label like "sci   fi" still equals the
            // single-spaced keyword "sci fi". A blank label folds to empty and returns null below.
            val folded = SectionClassifier.fold(label).trim().replace(WS, " ")
            if (folded.isEmpty()) return null
            // The full label is always tried first. The article-stripped form is added only when
            // the label is longer than four characters, so at least three remain. For example,
            // "الرعب" (5 chars) also yields "رعب", which matches HORROR.
            val variants = listOfNotNull(
                folded,
                folded.takeIf { it.startsWith("ال") && it.length > 4 }?.removePrefix("ال")
            )
            // Within each variant, aliases take precedence over keyword lists. The stripped
            // variant is consulted only if the full label matched nothing.
            for (v in variants) {
                labelAliases[v]?.let { return it }
                // Genres are scanned in declaration order, so a keyword shared by two genres
                // resolves to the earlier one. Keywords are folded on every call rather than
                // cached.
                entries.firstOrNull { g ->
                    g.keywords.any { kw ->
                        SectionClassifier.fold(kw).trim() == v
                    }
                }?.let { return it }
            }
            return null
        }
    }
}
