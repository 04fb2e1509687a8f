package com.elvarex.cloudstream3.contentlayer.cartoons

/**
 * Decides what counts as a classic cartoon: dubbed, animated, and made no later than
 * [CUTOFF_YEAR].
 */
object ClassicCartoons {

    /** A decade label such as "1990s", "90s" or "90's". */
    private val decadeLabel =
        Regex("^\\s*(?:(19|20)?(\\d)0)\\s*'?s\\s*$", RegexOption.IGNORE_CASE)

    /**
     * Order matters: dubbing is checked first, so an undubbed title that is not animated is
     * NOT_DUBBED.
     */
    fun classify(evidence: CartoonEvidence): CartoonVerdict = when {
        evidence.dub.isEmpty() -> CartoonVerdict.NOT_DUBBED
        !evidence.animation -> CartoonVerdict.NOT_ANIMATION
        // A page year decides on its own.
        evidence.pageYear != null -> if (evidence.pageYear <= CUTOFF_YEAR) {
            CartoonVerdict.CLASSIC
        } else {
            CartoonVerdict.MODERN
        }

        // A decade is classic only if it ends by the cutoff, modern only if it starts after it;
        // a decade straddling the cutoff has no era.
        evidence.decade != null ->
            if (decadeEnd(evidence.decade) <= CUTOFF_YEAR) {
                CartoonVerdict.CLASSIC
            } else if (evidence.decade > CUTOFF_YEAR) {
                CartoonVerdict.MODERN
            } else {
                CartoonVerdict.NO_ERA
            }

        else -> CartoonVerdict.NO_ERA
    }

    /**
     * Whether two year/decade labels may describe the same title: years within one of each
     * other, a year within ten of a decade, decades within ten of each other.
     */
    fun timesCompatible(yearA: Int?, decadeA: Int?, yearB: Int?, decadeB: Int?): Boolean {
        // When both years are known, decades are ignored, e.g. 1994 and 1995 agree but 1994 and
        // 1996 do not.
        if (yearA != null && yearB != null) return kotlin.math.abs(yearA - yearB) <= 1

        return when {
            // Decade 1990 accepts years 1980 through 2000, inclusive at both ends.
            yearA != null && decadeB != null -> yearA in (decadeB - 10)..(decadeB + 10)
            yearB != null && decadeA != null -> yearB in (decadeA - 10)..(decadeA + 10)
            decadeA != null && decadeB != null -> kotlin.math.abs(decadeA - decadeB) <= 10
            // Nothing to compare, so nothing contradicts.
            else -> true
        }
    }

    /** "1990s" is 1990; a two-digit "70s" is 1970, and "00s" to "20s" are 2000 to 2020. */
    fun parseDecade(label: String?): Int? {
        // A null label or one that does not match gives null. The apostrophe is optional, so
        // "90's" and "90s" agree.
        val match = decadeLabel.matchEntire(label ?: return null) ?: return null
        val century = match.groupValues[1]
        val decade = match.groupValues[2].toInt()
        return when (century) {
            "19" -> 1900 + decade * 10
            "20" -> 2000 + decade * 10
            else -> if (decade <= 2) 2000 + decade * 10 else 1900 + decade * 10
        }
    }

    /** The last year of a decade, e.g. 1979 for 1970. */
    fun decadeEnd(decade: Int): Int = decade + 9

    const val AKWAM_ANIMATION = "30"

    const val AKWAM_DUBBED = "71"

    /**
     * The cutoff is inclusive: 2005 is CLASSIC and 2006 is MODERN.
     */
    const val CUTOFF_YEAR = 2005

}
