/*
 * Stores values as JSON strings in one private shared preferences file, under keys formed as
 * folder, slash, path. The folder-aware overloads only build that key and delegate to the path
 * forms. The non-extension forms offer the same operations with the context passed as a parameter.
 */
package com.elvarex.cloudstream3.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.elvarex.cloudstream3.mapper
import com.fasterxml.jackson.module.kotlin.readValue

/** A JSON key store in the app's shared preferences; a key is "folder/path". */
object DataStore {
    private const val PREFERENCES_NAME = "rebuild_preference"

    fun Context.getSharedPrefs(): SharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getFolderName(folder: String, path: String): String = "$folder/$path"

    /**
     * The trailing slash keeps folder "a" from matching keys of folder "ab".
     */
    fun Context.getKeys(folder: String): List<String> = getSharedPrefs().all.keys.filter { it.startsWith("$folder/") }

    fun Context.removeKey(folder: String, path: String) {
        getSharedPrefs().edit { remove(getFolderName(folder, path)) }
    }

    fun <T> Context.setKey(path: String, value: T) {
        // The value is serialized with the shared mapper. Nothing here catches a serialization
        // error, so it propagates to the caller, unlike getKey, which turns read failures into
        // null.
        getSharedPrefs().edit { putString(path, mapper.writeValueAsString(value)) }
    }

    fun <T> Context.setKey(folder: String, path: String, value: T) = setKey(getFolderName(folder, path), value)

    /** The stored value, or null when the key is absent or its JSON does not read as [T]. */
    inline fun <reified T : Any> Context.getKey(path: String): T? =
        getSharedPrefs().getString(path, null)?.let { runCatching { mapper.readValue<T>(it) }.getOrNull() }

    inline fun <reified T : Any> Context.getKey(folder: String, path: String): T? = getKey<T>(getFolderName(folder, path))

    /**
     * JvmName keeps this from clashing with the extension removeKey, which compiles to the same
     * JVM signature with the context as its first parameter.
     */
    @JvmName("removeKeyOf")
    fun removeKey(context: Context, folder: String, path: String) = context.removeKey(folder, path)

    @JvmName("setKeyOf")
    fun <T> setKey(context: Context, folder: String, path: String, value: T) = context.setKey(folder, path, value)

    @JvmName("getKeyOf")
    inline fun <reified T : Any> getKey(context: Context, folder: String, path: String): T? = context.getKey<T>(folder, path)
}
