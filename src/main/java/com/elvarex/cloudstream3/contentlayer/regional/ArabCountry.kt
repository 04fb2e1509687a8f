package com.elvarex.cloudstream3.contentlayer.regional

/**
 * names must stay non-empty, since statedName takes the first. Names are compared only after
 * folding, so alef and ta marbuta spelling variants need no entries of their own.
 */
enum class ArabCountry(val key: String, val gulf: Boolean, private val names: List<String>) {
    QATAR("qa", true, listOf("قطر", "دولة قطر", "qatar")),
    KUWAIT("kw", true, listOf("الكويت", "دولة الكويت", "kuwait")),
    SAUDI("sa", true, listOf("السعودية", "المملكة العربية السعودية", "السعودية العربية", "saudi arabia", "kingdom of saudi arabia", "ksa")),
    UAE("ae", true, listOf("الامارات", "الامارات العربية المتحدة", "دولة الامارات العربية المتحدة", "united arab emirates", "uae")),
    BAHRAIN("bh", true, listOf("البحرين", "مملكة البحرين", "bahrain")),
    OMAN("om", true, listOf("عمان", "سلطنة عمان", "oman")),

    EGYPT("eg", false, listOf("مصر", "جمهورية مصر العربية", "egypt")),
    SYRIA("sy", false, listOf("سوريا", "سورية", "syria")),
    LEBANON("lb", false, listOf("لبنان", "lebanon")),
    IRAQ("iq", false, listOf("العراق", "iraq")),
    JORDAN("jo", false, listOf("الاردن", "jordan")),
    PALESTINE("ps", false, listOf("فلسطين", "palestine")),
    YEMEN("ye", false, listOf("اليمن", "yemen")),
    MOROCCO("ma", false, listOf("المغرب", "morocco")),
    ALGERIA("dz", false, listOf("الجزائر", "algeria")),
    TUNISIA("tn", false, listOf("تونس", "tunisia")),
    LIBYA("ly", false, listOf("ليبيا", "libya")),
    SUDAN("sd", false, listOf("السودان", "sudan"));

    /** The first of the country's known names. */
    val statedName: String get() = names.first()

    companion object {
        /** The Gulf countries. */
        val GULF: List<ArabCountry> = listOf(QATAR, KUWAIT, SAUDI, UAE, BAHRAIN, OMAN)

        // Keys are folded names. If two countries ever shared a folded name, toMap would keep the
        // later country. Built on first use: ProductionCountry's own start reads this enum, so
        // reading ProductionCountry while this class starts could deadlock two threads.
        private val byName: Map<String, ArabCountry> by lazy {
            entries.flatMap { country -> country.names.map { ProductionCountry.fold(it) to country } }.toMap() }

        /** @return null for a null or unknown key. */
        fun fromKey(key: String?): ArabCountry? {
            // Exact, case-sensitive match: "QA" finds nothing.
            if (key == null) return null
            return entries.firstOrNull { it.key == key }
        }

        /** @return null for any name that is not a known country name. */
        internal fun fromStatedName(name: String): ArabCountry? {
            // Both sides are folded, so "Qatar" matches the stored "qatar".
            return byName[ProductionCountry.fold(name)]
        }
    }
}
