package com.elvarex.cloudstream3.contentlayer.normalize

import com.elvarex.cloudstream3.contentlayer.model.ProviderEpisodeRef

/**
 * Corrige la temporada/episodio que los providers asignan a los episodios:
 *
 *  - descarta temporadas fuera de [PLAUSIBLE_SEASONS];
 *  - sin temporada de página, descarta una temporada única que coincide con
 *    un número del título;
 *  - toma la temporada de la URL del episodio cuando es plausible;
 *  - con temporada de página: corrige temporadas >= 11 mal partidas,
 *    decodifica episodios numerados como temporada*100+episodio y corrige
 *    temporadas invertidas/desplazadas ([fixReversedSeasons]).
 */
internal object EpisodeSeasonRepair {

    /**
     * Rango de temporadas plausibles. Un valor fuera de él se considera un
     * placeholder no valido y la temporada se trata como desconocida.
     */
    private val PLAUSIBLE_SEASONS = 1..99

    fun repair(
        episodes: List<ProviderEpisodeRef>,
        pageUrl: String,
        pageSeason: Int?,
        /** Título de la serie; un número suyo igual a la temporada única la anula. */
        title: String? = null,
    ): List<ProviderEpisodeRef> =
        // 1) descartar placeholders de temporada no validos (p.ej. -1).
        dropPlaceholderSeasons(episodes)
            // 1b) descartar la temporada que solo repite un número del título.
            .let { dropTitleNumberSeason(it, pageSeason, title) }
            // 2) tomar la temporada de la URL de cada episodio.
            .let { seasonsFromEpisodeUrls(it) }
            .let { eps ->
                if (pageSeason == null || eps.isEmpty()) return@let eps

                // This runs before decoding, which gives up unless every known season equals
                // pageSeason, so a repaired season can still be decoded.
                val tempSaneada = fixTeenSeason(eps, pageSeason)

                // 3) decodificar episodios numerados como temporada*100+episodio
                val decodidos = decodeSeasonNumbers(tempSaneada, pageSeason)

                // 4) corregir temporadas invertidas/desplazadas respecto a la página.
                fixReversedSeasons(decodidos, pageUrl, pageSeason)
            }

    /**
     * Sin temporada de página, si todos los episodios comparten una misma
     * temporada y ese número aparece en el título (p.ej. "Serie 01"), la
     * temporada viene del título y se descarta (null).
     */
    private fun dropTitleNumberSeason(
        episodes: List<ProviderEpisodeRef>,
        pageSeason: Int?,
        title: String?,
    ): List<ProviderEpisodeRef> {
        if (pageSeason != null || title.isNullOrBlank()) return episodes
        // An all-null season list yields null here, so it is returned unchanged.
        val soloTemp = episodes.map { it.season }.distinct().singleOrNull()
            ?: return episodes
        // "01" parses to 1, so "Serie 01" cancels season 1; digit runs too long for Int never
        // match.
        val numero = digitsRegex.findAll(title).any { it.value.toIntOrNull() == soloTemp }
        return if (numero) episodes.map { it.copy(season = null) } else episodes
    }

    private val digitsRegex = Regex("\\d+")

    /**
     * Usa la temporada derivada de la URL del episodio (o de `data`) cuando es
     * plausible y distinta de la actual.
     */
    private fun seasonsFromEpisodeUrls(episodes: List<ProviderEpisodeRef>): List<ProviderEpisodeRef> {
        var cambiado = false
        val resultado = episodes.map { ep ->
            val url = ep.url ?: ep.data
            val derivada = SiteTitleCleaner.seasonFromEpisodeUrl(url)
            // A derived season outside 1..99 is ignored and the episode keeps its current season.
            if (derivada != null && derivada in PLAUSIBLE_SEASONS && derivada != ep.season) {
                cambiado = true
                ep.copy(season = derivada)
            } else ep
        }
        // When nothing changed, the original list instance is returned.
        return if (cambiado) resultado else episodes
    }

    /**
     * Con temporada de página >= 11, una temporada única que es su unidad, su
     * decena o 10 (p.ej. 1 o 10 para la 11) se sustituye por la de la página.
     */
    private fun fixTeenSeason(eps: List<ProviderEpisodeRef>, pageSeason: Int): List<ProviderEpisodeRef> {
        if (pageSeason < 11) return eps
        val temps = eps.map { it.season }.distinct()
        val soloTemp = temps.singleOrNull() ?: return eps
        if (soloTemp == pageSeason) return eps
        // Example: page 23 gives unit 3 and tens 20, so a single season 3, 20 or 10 becomes 23.
        val esCorrupta = soloTemp in 1..10 || soloTemp == (pageSeason / 10) * 10
        if (!esCorrupta) return eps
        // descomposicion de la temporada de la página: unidad ("23"->3) y decena ("23"->20)
        val unidad = pageSeason % 10
        val decenaExtra = (pageSeason / 10) * 10
        return if (soloTemp == unidad || soloTemp == decenaExtra || soloTemp == 10) {
            eps.map { it.copy(season = pageSeason) }
        } else eps
    }

    /**
     * Si algún episodio tiene una temporada fuera de [PLAUSIBLE_SEASONS], esas
     * temporadas se descartan (null); las plausibles se conservan.
     */
    private fun dropPlaceholderSeasons(episodes: List<ProviderEpisodeRef>): List<ProviderEpisodeRef> {
        if (episodes.isEmpty()) return episodes
        val tieneInvalida = episodes.any { ep ->
            val s = ep.season ?: return@any false
            s !in PLAUSIBLE_SEASONS
        }
        if (!tieneInvalida) return episodes
        return episodes.map { ep ->
            val s = ep.season
            if (s == null || s in PLAUSIBLE_SEASONS) ep else ep.copy(season = null)
        }
    }

    /**
     * Episodios numerados como temporada*100+episodio (p.ej. 201, 202, 301)
     * se decodifican en temporada y episodio cuando la temporada más baja es
     * la de la página.
     */
    private fun decodeSeasonNumbers(eps: List<ProviderEpisodeRef>, pageSeason: Int): List<ProviderEpisodeRef> {
        // Page season 1 is never decoded.
        if (pageSeason < 2) return eps
        if (eps.any { it.season != null && it.season != pageSeason }) return eps
        val nums = eps.mapNotNull { it.episode }
        // Every number must be at least 101, not a multiple of 100, with a season part of at most
        // 30.
        if (nums.isEmpty() || nums.any { it < 101 || it % 100 == 0 || it / 100 > 30 }) return eps
        val porTemp = nums.groupBy { it / 100 }
        val minTemp = porTemp.keys.min()
        // la temporada más baja es la de la página y cada grupo empieza en x01
        if (minTemp != pageSeason || porTemp.any { (t, v) -> v.min() != t * 100 + 1 }) return eps
        return eps.map { ep ->
            val n = ep.episode ?: return@map ep
            ep.copy(season = n / 100, episode = n % 100)
        }
    }

    /**
     * Con varias temporadas, toma el grupo de la URL de la página (primer valor
     * de su query) y la temporada de sus episodios. Si difiere de la página y
     * reflejarla con min+max da la de la página, se invierten todas (p.ej.
     * {1,2} -> {2,1}); si no, se quedan solo los episodios de esa temporada
     * con la temporada de la página.
     */
    private fun fixReversedSeasons(
        episodes: List<ProviderEpisodeRef>,
        pageUrl: String,
        pageSeason: Int,
    ): List<ProviderEpisodeRef> {
        val temps = episodes.mapNotNull { it.season }.distinct()
        if (temps.size < 2) return episodes
        val grupo = queryValues(pageUrl).firstOrNull() ?: return episodes
        // Keeps episodes whose `data` query values contain the page's first query value.
        val soloEste = episodes.filter { ep -> grupo in queryValues(ep.data) }
        val temporadaReal = soloEste.mapNotNull { it.season }.distinct().singleOrNull()
            ?: return episodes
        if (temporadaReal == pageSeason) return episodes
        // Example: seasons {1,3}, real 1, page 3: 1+3-1=3, so each season s becomes 4-s; seasons
        // between min and max are mirrored too.
        return if (temps.min() + temps.max() - temporadaReal == pageSeason) {
            val offset = temps.min() + temps.max()
            episodes.map { ep -> ep.season?.let { ep.copy(season = offset - it) } ?: ep }
        } else {
            // Episodes of other seasons, and those without a season, are dropped.
            episodes.filter { it.season == temporadaReal }.map { it.copy(season = pageSeason) }
        }
    }

    /** Valores de query de una URL `?clave=valor&...#ancla` (sin decodificar). Descarta los de menos de 3 caracteres. */
    private fun queryValues(url: String): List<String> {
        // With no '?' the query is empty; a '#' fragment is cut off.
        val query = url.substringAfter('?', "").substringBefore('#')
        if (query.isEmpty()) return emptyList()
        // Parts without '=' map to an empty value, which the length filter removes.
        return query.split('&')
            .map { it.substringAfter('=', "") }
            .filter { it.length >= 3 }
    }
}
