/*
 * Declares the surah count, 114, as a top-level compile-time constant.
 */
package com.elvarex.cloudstream3.contentlayer.quran

const val QURAN_SURAH_COUNT = 114
