package com.elvarex.cloudstream3.ui.wolf

import android.content.Context
import androidx.preference.PreferenceManager
import com.elvarex.cloudstream3.contentlayer.MediaKind

/**
 * Per-world preferred content source, persisted in default SharedPreferences.
 */
object WolfSourcePreference {
    /**
     * The key uses the enum constant's name, so renaming a MediaKind constant loses its saved
     * preference.
     */
    private fun key(world: MediaKind) = "wolf_preferred_source_${world.name}"

    fun get(context: Context, world: MediaKind): String? =
        PreferenceManager.getDefaultSharedPreferences(context).getString(key(world), null)

    fun set(context: Context, world: MediaKind, providerId: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
            // A null id removes the key rather than storing a null string; apply() persists
            // asynchronously.
            if (providerId == null) remove(key(world)) else putString(key(world), providerId)
        }.apply()
    }

    /**
     * Source keys in priority order:
     * [explicit key] -> [the world's saved preference], de-duplicated and null-safe.
     */
    fun order(context: Context, world: MediaKind, explicit: String? = null): List<String> =
        listOfNotNull(explicit, get(context, world)).distinct()
}
