/*
 * Turns the Android context's current language settings into a LiveLabels value. liveLabels reads
 * each label string once. For country names it captures the context's first configured locale in a
 * lambda that calls liveCountryName. That function prefers the Arabic name table when the locale
 * is Arabic and otherwise asks Locale for the region's display name.
 */
package com.elvarex.cloudstream3.ui.wolf.live

import android.content.Context
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import java.util.Locale

fun Context.liveLocale(): java.util.Locale {
    val cfg = resources.configuration
    // Uses the first entry of the configuration's locale list, falling back to the JVM default
    // locale when that entry is null.
    return cfg.locales.get(0) ?: java.util.Locale.getDefault()
}

/** Localized country name for [code], or null when the platform has no real name for it. */
fun liveCountryName(code: String, locale: java.util.Locale): String? {
    // For Arabic, a code found in ARABIC_NAMES wins; codes missing from that table fall through to
    // the platform lookup.
    if (locale.getLanguage() == "ar") LiveCountries.ARABIC_NAMES[code]?.let { return it }
    // runCatching turns a region that Locale.Builder rejects into null instead of an exception.
    val display = runCatching {
        java.util.Locale.Builder().setRegion(LiveCountries.iso(code)).build().getDisplayCountry(locale)
    }.getOrNull()
    // A display name equal to the ISO code, ignoring case, counts as no real name; for example,
    // showing "XK" for region XK yields null.
    return display?.takeIf { it.isNotBlank() && !it.equals(LiveCountries.iso(code), ignoreCase = true) }
}

/**
 * Build the platform-agnostic [LiveLabels] from the Android Context's current
 * language resources.
 */
fun liveLabels(ctx: Context): LiveLabels {
    return LiveLabels(
        AnimeTvLanguage.isArabic(ctx),
        favorites = ctx.getString(R.string.wolf_live_favorites),
        recent = ctx.getString(R.string.wolf_live_recent),
        all = ctx.getString(R.string.wolf_live_all),
        countries = ctx.getString(R.string.wolf_live_countries),
        networks = ctx.getString(R.string.wolf_live_networks_companies),
        unknownNetwork = ctx.getString(R.string.wolf_live_unknown_network),
        unstable = ctx.getString(R.string.wolf_live_unstable),
        categoryNames = LiveCategory.entries.associateWith { ctx.getString(it.label) },
        channelCountFormat = ctx.getString(R.string.wolf_live_channel_count),
        countryNameOf = ctx.liveLocale().let { locale -> { code: String -> liveCountryName(code, locale) } },
        oneChannelFormat = ctx.getString(R.string.wolf_live_channel_count_one),
    )
}
