package com.elvarex.cloudstream3.contentlayer.cartoons

/**
 * What the feature decides about one catalogued title.
 */
enum class CartoonVerdict {
    /** Dubbed, animated, and dated at or before the cutoff. */
    CLASSIC,

    /** Dubbed and animated, but newer than the cutoff. */
    MODERN,

    /** Dubbed and animated, but with no date that places it on either side of the cutoff. */
    NO_ERA,

    /** No evidence of dubbing. */
    NOT_DUBBED,

    /** Not animation. */
    NOT_ANIMATION,
}
