/*
 * Stores UnifiedContent under a fresh random UUID key so only the string needs passing. get
 * returns null for unknown keys, and entries stay until remove is called.
 */
package com.elvarex.cloudstream3.ui.contentlayer

import com.elvarex.cloudstream3.contentlayer.model.UnifiedContent
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object UnifiedContentHolder {
    private val items = ConcurrentHashMap<String, UnifiedContent>()

    fun put(content: UnifiedContent): String {
        val key = UUID.randomUUID().toString()
        items[key] = content
        return key
    }

    fun get(key: String): UnifiedContent? = items[key]

    fun remove(key: String) {
        items.remove(key)
    }
}
