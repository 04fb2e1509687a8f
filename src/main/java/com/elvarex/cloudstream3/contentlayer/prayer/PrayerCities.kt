/*
 * Fixed table of prayer cities with coordinates and UTC offsets in minutes. Lookup by id falls
 * back to Doha, so callers always get a city.
 */
package com.elvarex.cloudstream3.contentlayer.prayer

/** Supported GCC cities and the Arab world (Middle East & North Africa). Default: Doha. */
object PrayerCities {
    /**
     * An offset of 180 minutes is UTC+3. Doha is kept as a named value so that default and the
     * list share one instance.
     */
    val DOHA = PrayerCity("doha", "الدوحة", "Doha", 25.2854, 51.5310, 180)

    /**
     * Ids should stay unique, because byId returns the first match in this order.
     */
    val all: List<PrayerCity> = listOf(
        DOHA,
        // Qatar
        PrayerCity("al_rayyan", "الريان", "Al Rayyan", 25.2919, 51.4240, 180),
        PrayerCity("al_wakrah", "الوكرة", "Al Wakrah", 25.1715, 51.6034, 180),
        PrayerCity("al_khor", "الخور", "Al Khor", 25.6804, 51.4969, 180),
        PrayerCity("dukhan", "دخان", "Dukhan", 25.4300, 50.7833, 180),
        PrayerCity("mesaieed", "مسيعيد", "Mesaieed", 24.9900, 51.5500, 180),
        // Saudi Arabia
        PrayerCity("mecca", "مكة المكرمة", "Mecca", 21.4225, 39.8262, 180),
        PrayerCity("medina", "المدينة المنورة", "Medina", 24.4686, 39.6142, 180),
        PrayerCity("riyadh", "الرياض", "Riyadh", 24.7136, 46.6753, 180),
        // Gulf
        PrayerCity("dubai", "دبي", "Dubai", 25.2048, 55.2708, 240),
        PrayerCity("kuwait_city", "مدينة الكويت", "Kuwait City", 29.3759, 47.9774, 180),
        PrayerCity("manama", "المنامة", "Manama", 26.2285, 50.5860, 180),
        PrayerCity("muscat", "مسقط", "Muscat", 23.5880, 58.3829, 240),
        // Egypt and Jordan
        PrayerCity("cairo", "القاهرة", "Cairo", 30.0444, 31.2357, 120),
        PrayerCity("amman", "عمّان", "Amman", 31.9539, 35.9106, 180),
    )

    val default: PrayerCity get() = DOHA

    /**
     * A null or unknown id returns Doha instead of failing. For example, byId("paris") gives DOHA.
     */
    fun byId(id: String?): PrayerCity = all.firstOrNull { it.id == id } ?: default
}
