package com.elvarex.cloudstream3.utils

import java.util.concurrent.CopyOnWriteArrayList

/** Listeners added with += are called, in order, each time the event is invoked with a value. */
class Event<T> {
    private val observers = CopyOnWriteArrayList<(T) -> Unit>()

    operator fun plusAssign(observer: (T) -> Unit) {
        observers += observer
    }

    operator fun invoke(value: T) = observers.forEach { it(value) }

    operator fun minusAssign(observer: (T) -> Unit) {
        observers -= observer
    }
}
