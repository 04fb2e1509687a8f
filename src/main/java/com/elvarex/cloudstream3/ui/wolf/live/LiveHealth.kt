package com.elvarex.cloudstream3.ui.wolf.live

/**
 * Regras puras da saúde de canais.
 */
object LiveHealth {

    /** Janela mínima entre duas checagens da mesma canal (6 h). */
    const val CHECK_TTL_MS = 6 * 60 * 60 * 1000L

    /** Falhas seguidas que rebaixam a canal a [LiveHealthState.DOWN]. */
    const val DOWN_AFTER = 3

    /**
     * Depois de 24 h sem nova tentativa, uma canal caída volta a
     * [LiveHealthState.UNKNOWN] e ganha uma segunda chance.
     */
    const val RECHECK_MS = 24 * 60 * 60 * 1000L

    fun state(entry: LiveHealthEntry?, now: Long): LiveHealthState = when {
        // A lastAttempt of 0 means the channel was never tried.
        entry == null || entry.lastAttempt == 0L -> LiveHealthState.UNKNOWN
        // Zero failures with no recorded success stays UNKNOWN, not OK.
        entry.failures == 0 -> if (entry.lastSuccess > 0) LiveHealthState.OK
        else LiveHealthState.UNKNOWN
        entry.failures < DOWN_AFTER -> LiveHealthState.FAILING
        // After 24 h with no attempt, DOWN reads as UNKNOWN. Failures keep counting, so one more
        // failure (3 → 4) returns it straight to DOWN.
        now - entry.lastAttempt >= RECHECK_MS -> LiveHealthState.UNKNOWN
        else -> LiveHealthState.DOWN
    }

    /** Registra que a canal tocou; sem [stream], mantém o link bom anterior. */
    fun success(entry: LiveHealthEntry?, now: Long, stream: String?) = LiveHealthEntry(
        lastAttempt = now,
        lastSuccess = now,
        failures = 0,
        goodStream = stream ?: entry?.goodStream,
    )

    /** Registra uma tentativa falha da canal. */
    fun failure(entry: LiveHealthEntry?, now: Long) = LiveHealthEntry(
        lastAttempt = now,
        lastSuccess = entry?.lastSuccess ?: 0,
        failures = (entry?.failures ?: 0) + 1,
        goodStream = entry?.goodStream,
    )

    /** Rank de ordenação da grade (menor = vai primeiro). */
    fun rank(state: LiveHealthState): Int = when (state) {
        LiveHealthState.OK -> 0
        // UNKNOWN sorts before FAILING, so untried channels come ahead of ones in a failure run.
        LiveHealthState.UNKNOWN -> 1
        LiveHealthState.FAILING -> 2
        LiveHealthState.DOWN -> 3
    }

    /**
     * Ordem de tentativa de play: o link que já provou vida primeiro,
     * depois a ordem original do catálogo; sem link bom conhecido, o catálogo todo.
     */
    fun orderedStreams(channel: LiveChannel, entry: LiveHealthEntry?): List<LiveStream> {
        val good = entry?.goodStream ?: return channel.streams
        // The good link is matched by URL. If the catalogue no longer lists that URL, the
        // catalogue order is kept.
        val goodStream = channel.streams.find { it.url == good } ?: return channel.streams
        // minus removes only the first equal element, so the good stream is not repeated.
        return listOf(goodStream) + (channel.streams - goodStream)
    }

    /**
     * Seleção determinística de canais para checagem em background: só as cujo
     * TTL venceu, na ordem da lista de [candidates], até [limit]. Sem
     * aleatoriedade, o mesmo estado escolhe o mesmo lote.
     */
    fun dueForCheck(
        candidates: List<LiveChannel>,
        book: Map<String, LiveHealthEntry>,
        now: Long,
        limit: Int
    ): List<LiveChannel> = candidates.asSequence()
        .filter { now - (book[it.id]?.lastAttempt ?: 0L) >= CHECK_TTL_MS }
        .take(limit)
        .toList()
}
