package com.elvarex.cloudstream3.contentlayer.cartoons

/**
 * Where one piece of dubbing evidence came from.
 */
enum class DubEvidence {
    /** The provider's page labelled the title dubbed. */
    PAGE_BADGE,

    /** The title was found in a provider's dubbed catalogue. */
    DUBBED_LIBRARY,
}
