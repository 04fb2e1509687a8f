/*
 * Renders a prayer status line and the city name into a view binding. The companion turns a
 * PrayerStatus into text: line picks a string by phase, duration splits minutes into hours and a
 * remainder using plural resources, and nameRes maps each prayer to its name resource.
 */
package com.elvarex.cloudstream3.ui.wolf.prayer

import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.prayer.Prayer
import com.elvarex.cloudstream3.contentlayer.prayer.PrayerPhase
import com.elvarex.cloudstream3.contentlayer.prayer.PrayerSchedule
import com.elvarex.cloudstream3.contentlayer.prayer.PrayerStatus
import com.elvarex.cloudstream3.databinding.WolfPrayerWidgetBinding
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the current prayer status and city. While the owner is resumed it
 * re-renders itself at each minute boundary and whenever the city changes.
 */
class WolfPrayerWidget(
    private val binding: WolfPrayerWidgetBinding,
    owner: LifecycleOwner,
) {
    /**
     * setCityId can fire this on any thread, and posting to the root view's queue runs render on
     * the main thread. A single stored instance lets removeChangeListener match the lambda that
     * was added.
     */
    private val onCityChanged: () -> Unit = { binding.root.post { render() } }
    private var pulse: ObjectAnimator? = null

    init {
        owner.lifecycleScope.launch {
            // The block runs each time the owner reaches RESUMED, and leaving that state cancels
            // it. The finally block then unregisters the listener and stops the pulse, so a paused
            // screen neither animates nor stays registered.
            owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                WolfPrayerSettings.addChangeListener(onCityChanged)
                try {
                    while (true) {
                        render()
                        // Sleeps until just past the next minute. For example, at 12,500 ms into a
                        // minute it waits 60,200 − 12,500 = 47,700 ms.
                        delay(untilNextMinute())
                    }
                } finally {
                    WolfPrayerSettings.removeChangeListener(onCityChanged)
                    stopPulse()
                }
            }
        }
    }

    private fun render() {
        // Prefer the trusted time source, falling back to the device clock.
        val context = binding.root.context
        val city = WolfPrayerSettings.city(context)
        val now = WolfPlatformStore.trustedNow(context) ?: System.currentTimeMillis()
        val status = PrayerSchedule.statusAt(city, now)
        binding.wolfPrayerText.text = line(context, status)
        binding.wolfPrayerCity.text =
            if (AnimeTvLanguage.isArabic(context)) city.arabicName else city.englishName
        // Only the Now phase animates, and any other phase restores full opacity.
        if (status.phase == PrayerPhase.Now) startPulse() else stopPulse()
    }

    private fun startPulse() {
        // Prevents repeated renders in Now from stacking several animators on the same view.
        if (pulse != null) return
        pulse =
            ObjectAnimator.ofFloat(binding.root, View.ALPHA, 1f, 0.5f).apply {
                duration = PULSE_MS
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                start()
            }
    }

    private fun stopPulse() {
        pulse?.cancel()
        pulse = null
        // Cancelling leaves alpha wherever the animation stopped, so it is reset here explicitly.
        binding.root.alpha = 1f
    }

    companion object {
        /** Duration of one pulse of the "Now" state. */
        private const val PULSE_MS = 1_100L

        /** Delay until 200 ms past the next minute boundary. */
        internal fun untilNextMinute(): Long =
            60_200L - System.currentTimeMillis() % 60_000L

        /**
         * Recent and Upcoming both format status.minutes through duration, while Now shows only
         * the prayer name.
         */
        internal fun line(context: Context, status: PrayerStatus): String {
            val name = context.getString(nameRes(status.prayer))
            return when (status.phase) {
                PrayerPhase.Now -> context.getString(R.string.wolf_prayer_now, name)
                PrayerPhase.Recent ->
                    context.getString(
                        R.string.wolf_prayer_called_ago,
                        name,
                        duration(context, status.minutes),
                    )
                PrayerPhase.Upcoming ->
                    context.getString(
                        R.string.wolf_prayer_in,
                        name,
                        duration(context, status.minutes),
                    )
            }
        }

        /**
         * For example, 135 minutes gives 2 hours and a remainder of 15, and the two plural strings
         * are joined by wolf_prayer_duration. 120 minutes gives only the hours text, 45 gives only
         * the minutes text, and 0 gives the minutes plural for 0.
         */
        internal fun duration(context: Context, minutes: Int): String {
            val hours = minutes / 60
            val rest = minutes % 60
            val minutesText =
                context.resources.getQuantityString(
                    R.plurals.wolf_prayer_minutes,
                    rest,
                    rest,
                )
            if (hours == 0) return minutesText
            val hoursText =
                context.resources.getQuantityString(
                    R.plurals.wolf_prayer_hours,
                    hours,
                    hours,
                )
            return if (rest == 0) {
                hoursText
            } else {
                context.getString(R.string.wolf_prayer_duration, hoursText, minutesText)
            }
        }

        /**
         * The when has no else branch and covers every Prayer value, so adding a value to Prayer
         * needs a new branch here.
         */
        fun nameRes(prayer: Prayer): Int =
            when (prayer) {
                Prayer.Fajr -> R.string.wolf_prayer_fajr
                Prayer.Dhuhr -> R.string.wolf_prayer_dhuhr
                Prayer.Asr -> R.string.wolf_prayer_asr
                Prayer.Maghrib -> R.string.wolf_prayer_maghrib
                Prayer.Isha -> R.string.wolf_prayer_isha
            }
    }
}
