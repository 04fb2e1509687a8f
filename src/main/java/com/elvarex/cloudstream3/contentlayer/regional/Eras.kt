package com.elvarex.cloudstream3.contentlayer.regional

/**
 * Turns a year into a [CatalogEra].
 */
object Eras {
    /** First year of the modern era. */
    const val MODERN_FROM = 2010

    private const val EARLIEST = 1930 // earliest year treated as usable

    /**
     * Returns the year when it lies between [EARLIEST] and the year after
     * [currentYear]; anything else is treated as "no year".
     */
    fun usableYear(year: Int?, currentYear: Int): Int? =
        year?.takeIf { it in EARLIEST..(currentYear + 1) }

    /**
     * Applies no range check: 1800 still comes out CLASSIC; usableYear is the separate filter.
     */
    fun of(year: Int?): CatalogEra? = when {
        year == null -> null
        // 2009 is CLASSIC; 2010, MODERN_FROM itself, is MODERN.
        year < MODERN_FROM -> CatalogEra.CLASSIC
        else -> CatalogEra.MODERN
    }

    /** Rounds a year down to its decade. */
    fun decadeOf(year: Int): Int = (year / 10) * 10
}
