package com.elvarex.cloudstream3.ui.wolf.live

/**
 * Identidade estável das canais: id de origem quando existe; senão país + slug
 * do nome.
 */
object LiveIds {

    const val PREFIX = "iptv:"

    fun of(sourceId: String?, country: String?, name: String): String {
        // A âncora é o id de base, sem o sufixo após '@'.
        val base = sourceId?.trim()?.substringBefore('@')?.takeIf { it.isNotEmpty() }
        // So "abc@hd" and "abc@sd" both yield "iptv:abc".
        if (base != null) return PREFIX + base
        return PREFIX + (listOfNotNull(country?.lowercase(), slug(name)).joinToString(":"))
    }

    /**
     * Each run of characters that are not letters or digits becomes one '-', trimmed at both ends.
     * A tatweel still counts as such a character, so stored ids keep their form.
     */
    fun slug(name: String): String = LiveText.fold(name.replace('ـ', ' '))
        .replace(Regex("[^\\p{L}\\p{Nd}]+"), "-")
        .trim('-')
}
