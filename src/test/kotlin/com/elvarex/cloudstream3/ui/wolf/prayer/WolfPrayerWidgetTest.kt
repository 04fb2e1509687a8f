/*
 * Hosts the prayer widget in a bare FragmentActivity: it inflates the widget's binding, sets it as
 * content and builds WolfPrayerWidget on it. It then checks the city label and next-prayer line
 * before and after the city setting changes. The expected line is rebuilt from
 * PrayerSchedule.statusAt at the current time, so the check follows the clock rather than a fixed
 * prayer.
 */
package com.elvarex.cloudstream3.ui.wolf.prayer

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.elvarex.cloudstream3.contentlayer.prayer.PrayerCities
import com.elvarex.cloudstream3.contentlayer.prayer.PrayerSchedule
import com.elvarex.cloudstream3.databinding.WolfPrayerWidgetBinding
import com.elvarex.cloudstream3.endScreens
import com.elvarex.cloudstream3.startScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The widget as Home hosts it: its layout inflated and bound, on a resumed screen. */
@RunWith(RobolectricTestRunner::class)
class WolfPrayerWidgetTest {
    @After
    fun end() = endScreens()

    @Test
    fun showsTheNextPrayerAndTheCityAndFollowsTheCitySetting() {
        val screen = startScreen(FragmentActivity::class.java).get()
        val binding = WolfPrayerWidgetBinding.inflate(screen.layoutInflater)
        screen.setContentView(binding.root)
        WolfPrayerWidget(binding, screen)
        // Idling runs whatever the widget posted to the main looper before the views are read.
        shadowOf(Looper.getMainLooper()).idle()
        fun expected() = WolfPrayerWidget.line(screen, PrayerSchedule.statusAt(WolfPrayerSettings.city(screen), System.currentTimeMillis()))
        // With no city stored, the widget shows Doha.
        assertEquals("Doha", binding.wolfPrayerCity.text.toString())
        assertEquals(expected(), binding.wolfPrayerText.text.toString())

        // Changing the stored city must update the widget in place; the idle lets it apply the
        // change.
        WolfPrayerSettings.setCityId(screen, PrayerCities.byId("cairo").id)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Cairo", binding.wolfPrayerCity.text.toString())
        assertEquals(expected(), binding.wolfPrayerText.text.toString())
    }
}
