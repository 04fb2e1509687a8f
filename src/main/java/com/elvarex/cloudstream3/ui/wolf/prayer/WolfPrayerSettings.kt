/*
 * Saves the chosen prayer city id in the default shared preferences and tells in-process listeners
 * after each write. Both reads and writes pass the id through PrayerCities.byId, so the city
 * returned is whatever that lookup resolves, even for the null that getString returns when nothing
 * is saved.
 */
package com.elvarex.cloudstream3.ui.wolf.prayer

import android.content.Context
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.elvarex.cloudstream3.contentlayer.prayer.PrayerCities
import com.elvarex.cloudstream3.contentlayer.prayer.PrayerCity
import com.elvarex.cloudstream3.wolf.account.WolfSync
import java.util.concurrent.CopyOnWriteArrayList

object WolfPrayerSettings {
    const val CITY_ID_KEY = "wolf_prayer_city_id"
    /**
     * Copy-on-write lets listeners be added or removed while forEach is iterating, for example
     * from another thread.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun getCityId(context: Context): String = city(context).id

    fun setCityId(context: Context, id: String, fromSync: Boolean = false) {
        val city = PrayerCities.byId(id)
        // Stores city.id rather than the raw argument, so the saved value is the id that byId
        // resolved to.
        PreferenceManager.getDefaultSharedPreferences(context).edit { putString(CITY_ID_KEY, city.id) }
        listeners.forEach { it() }
        // Changes that came from sync are not reported back to it.
        if (!fromSync) WolfSync.noteSettings()
    }

    fun city(context: Context): PrayerCity =
        PrayerCities.byId(PreferenceManager.getDefaultSharedPreferences(context).getString(CITY_ID_KEY, null))

    fun addChangeListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeChangeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }
}
