package com.elvarex.cloudstream3.contentlayer.playback

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Fenêtre glissante : parmi [count] sources indexées, tient au plus [maxParallel] recherches
 * en vol, et démarre la suivante dès qu'un slot se libère. Elle sert aussi le stagger — on ne
 * démarre une source de plus que passé [staggerMs] depuis le départ de la précédente, ou quand
 * plus rien ne tourne. Une source est réputée en échec si elle se termine sans lien ou ne livre
 * aucun lien passé [firstLinkTimeoutMs] depuis son départ (ou [budgetMs] au global) : elle
 * libère son slot, l'appelant est prévenu via [onFailed], et la suivante est servie. Le premier
 * lien (selon [isLink]) gagne : les autres sources encore en course sont annulées, puis on
 * laisse [moreLinksGraceMs] aux liens suivants de la même source.
 *
 * [search] reçoit l'index de la source démarrée et le collecteur de liens (alimenté au fil de
 * l'eau, via un canal). Les recherches sont lancées dans le scope fourni par [workScope]. Les
 * valeurs sont délivrées par [deliver], et toutes les recherches sont annulées à la fin de [run].
 */
class ProgressiveLinkRace(
    private val staggerMs: Long = 5_000,
    private val maxParallel: Int = 3,
    private val firstLinkTimeoutMs: Long = 60_000,
    private val moreLinksGraceMs: Long = 8_000,
    private val budgetMs: Long = 90_000,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val workScope: () -> CoroutineScope = { CoroutineScope(SupervisorJob() + Dispatchers.IO) },
) {
    data class Outcome(
        /** Index du gagnant, null si aucune source n'a livré de lien. */
        val winner: Int?,
        /** Sources abandonnées (délai dépassé ou terminées sans lien). */
        val failed: List<Int>,
        /** Liens livrés par le gagnant, lui compris. */
        val links: Int,
    )

    private sealed interface Event {
        val index: Int
        data class Done(override val index: Int) : Event
        data class Item(override val index: Int, val value: Any?) : Event
    }

    suspend fun <T> run(
        count: Int,
        search: suspend (Int, (T) -> Unit) -> Unit,
        isLink: (T) -> Boolean,
        deliver: (T) -> Unit,
        onFailed: (Int) -> Unit = {},
    ): Outcome {
        if (count <= 0) return Outcome(null, emptyList(), 0)

        val scope = workScope()
        val events = Channel<Event>(Channel.UNLIMITED)
        val jobs = arrayOfNulls<Job>(count)
        val startedAt = LongArray(count)
        val pending = Array(count) { mutableListOf<T>() }
        val inFlight = LinkedHashSet<Int>()
        val failed = mutableListOf<Int>()
        var nextToStart = 0
        val raceStart = now()
        var lastStart = raceStart

        // With the defaults, sources start at 0, 5000 and 10000 ms. A fourth waits for a free
        // slot, and no source starts once 90000 ms have passed.
        fun canStart() = nextToStart < count && inFlight.size < maxParallel && now() - raceStart < budgetMs

        fun start() {
            val idx = nextToStart++
            startedAt[idx] = now()
            lastStart = startedAt[idx]
            inFlight += idx
            jobs[idx] = scope.launch {
                try {
                    search(idx) { value -> events.trySend(Event.Item(idx, value)) }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that a cancelled job is not treated as a failed
                    // search.
                    throw e
                } catch (e: Throwable) {
                    // Une recherche qui lève est traitée comme un échec de la source.
                } finally {
                    // Done is sent on normal end, throw and cancellation alike. After run closes
                    // the channel, trySend just fails.
                    events.trySend(Event.Done(idx))
                }
            }
        }

        fun fail(idx: Int) {
            // remove returns false for a source already failed, so onFailed runs at most once per
            // index.
            if (inFlight.remove(idx)) {
                jobs[idx]?.cancel()
                failed += idx
                onFailed(idx)
            }
        }

        var winner: Event.Item? = null
        var links = 0
        try {
            start()
            loop@ while (true) {
                if (inFlight.isEmpty()) {
                    if (canStart()) start() else break
                }
                val current = now()
                val deadline = buildList {
                    add(raceStart + budgetMs)
                    inFlight.forEach { add(startedAt[it] + firstLinkTimeoutMs) }
                    // Budget entry means the list is never empty, so min() cannot throw. The
                    // stagger deadline counts only while another start is still allowed.
                    if (canStart()) add(lastStart + staggerMs)
                }.min()
                // A deadline already passed would make withTimeoutOrNull return null without
                // receiving. The 1 ms floor lets an event that is already queued be read first.
                val event = withTimeoutOrNull((deadline - current).coerceAtLeast(1)) { events.receive() }
                when {
                    event == null -> {
                        val t = now()
                        if (t - raceStart >= budgetMs) {
                            // This copies the set first because fail removes from inFlight while
                            // it iterates.
                            inFlight.toList().forEach(::fail)
                            break@loop
                        }
                        // Sources sans lien depuis [firstLinkTimeoutMs] : échec.
                        inFlight.filter { t - startedAt[it] >= firstLinkTimeoutMs }.forEach(::fail)
                        // Stagger : seulement si vraiment rien d'autre ne tourne, ou si suffisamment
                        // d'eau a coulé depuis le dernier départ.
                        if (canStart() && (t - lastStart >= staggerMs || inFlight.isEmpty())) start()
                    }
                    // Events from a source that already failed or was cancelled are dropped here,
                    // because its index has left inFlight.
                    event is Event.Item -> if (event.index in inFlight) {
                        @Suppress("UNCHECKED_CAST")
                        val value = event.value as T
                        if (isLink(value)) {
                            winner = event
                            break@loop
                        }
                        // Valeurs hors lien gardées pour être livrées si la source gagne.
                        pending[event.index] += value
                    }
                    else -> if (event.index in inFlight) {
                        // Source morte sans lien : on libère le slot et on sert la suivante.
                        fail(event.index)
                        if (canStart()) start()
                    }
                }
            }

            val gagnant = winner
            if (gagnant == null) return Outcome(null, failed.toList(), 0)
            val idx = gagnant.index
            // Annulation des autres sources encore en course avant de livrer le gagnant.
            inFlight.forEach { if (it != idx) jobs[it]?.cancel() }
            // Non-link values from the winner are delivered in arrival order, before its first
            // link.
            pending[idx].forEach(deliver)
            @Suppress("UNCHECKED_CAST")
            deliver(gagnant.value as T)
            links = 1
            // Liens suivants de la même source pendant [moreLinksGraceMs], jusqu'à sa fin.
            val finGrace = now() + moreLinksGraceMs
            while (true) {
                // Once the grace period is over, a zero timeout returns null at once and ends the
                // loop.
                val ev = withTimeoutOrNull((finGrace - now()).coerceAtLeast(0)) { events.receive() } ?: break
                // Other sources are ignored. A Done from the winner ends the grace period early.
                if (ev.index != idx) continue
                if (ev is Event.Done) break
                @Suppress("UNCHECKED_CAST")
                val value = (ev as Event.Item).value as T
                // Only values accepted by isLink are counted, but every value is delivered.
                if (isLink(value)) links++
                deliver(value)
            }
            return Outcome(idx, failed.toList(), links)
        } finally {
            // This also cancels the winner, so its later links are never delivered.
            jobs.forEach { it?.cancel() }
            events.close()
        }
    }
}
