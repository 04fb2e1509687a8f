/*
 * Keeps the twelve built-in provider constructors next to a parallel list of display names. The
 * names give the lookup ids used by isBuiltIn, and create turns the constructors into provider
 * instances.
 */
package com.elvarex.cloudstream3.contentlayer.sources.common

import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.contentlayer.sources.arabseed.ArabSeedProvider
import com.elvarex.cloudstream3.contentlayer.sources.dimakids.DimaKidsProvider
import com.elvarex.cloudstream3.contentlayer.sources.dimatoon.DimaToonProvider
import com.elvarex.cloudstream3.contentlayer.sources.egydead.EgyDeadProvider
import com.elvarex.cloudstream3.contentlayer.sources.kartoney.KartoneyProvider
import com.elvarex.cloudstream3.contentlayer.sources.lodynet.LodynetProvider
import com.elvarex.cloudstream3.contentlayer.sources.qdrama.QDramaProvider
import com.elvarex.cloudstream3.contentlayer.sources.recloud.ReCloudProvider
import com.elvarex.cloudstream3.contentlayer.sources.shahid4u.Shahid4uProvider
import com.elvarex.cloudstream3.contentlayer.sources.topcinema.TopCinemaProvider
import com.elvarex.cloudstream3.contentlayer.sources.tuktuk.TukTukProvider
import com.elvarex.cloudstream3.contentlayer.sources.vixsrc.VixSrcProvider

/**
 * Built-in (Wolf) source providers, with their display names and derived ids.
 */
object WolfBuiltInSources {

    /**
     * Matched to names by position only, and nothing checks this, so a new provider needs its name
     * at the same index.
     */
    private val factories: List<() -> MainAPI> = listOf(
        ::TopCinemaProvider,
        ::TukTukProvider,
        ::EgyDeadProvider,
        ::Shahid4uProvider,
        ::LodynetProvider,
        ::KartoneyProvider,
        ::DimaToonProvider,
        ::ArabSeedProvider,
        ::QDramaProvider,
        ::DimaKidsProvider,
        ::VixSrcProvider,
        ::ReCloudProvider,
    )

    /**
     * Each id comes from the name at the same index, so "Q-Drama" becomes "q-drama" and
     * "TopCinema" becomes "topcinema". No name holds whitespace, so the dash replacement leaves
     * these names unchanged.
     */
    private val names: List<String> = listOf(
        "TopCinema", "TukTuk", "EgyDead", "Shahid4u", "Lodynet", "Kartoney",
        "DimaToon", "ArabSeed", "Q-Drama", "DimaKids", "VixSrc", "ReCloud",
    )

    // Provider ids: trimmed, lowercased names with whitespace runs replaced by dashes.
    val ids: List<String> = names.map { it.trim().lowercase().replace(Regex("\\s+"), "-") }

    // Whether the given provider id belongs to one of the built-in sources.
    fun isBuiltIn(providerId: String): Boolean = providerId in ids

    /**
     * Calls every constructor again on each call, so repeated calls give separate instances in
     * factories order.
     */
    fun create(): List<MainAPI> = factories.map { it() }
}
