/*
 * Registry of provider libraries keyed by provider id, where plus builds a new catalog instead of
 * changing this one.
 */
package com.elvarex.cloudstream3.contentlayer.catalog

/** The set of registered [ProviderLibrary]s, looked up by provider id. */
class LibraryCatalog(private val libraries: List<ProviderLibrary>) {
    /**
     * On duplicate ids the later entry wins, so plus can replace a provider's existing library.
     */
    private val byId = libraries.associateBy { it.providerId }
    fun of(providerId: String): ProviderLibrary? = byId[providerId]
    operator fun plus(library: ProviderLibrary) = LibraryCatalog(libraries + library)

    companion object {
        fun default(currentYear: Int) = LibraryCatalog(listOf(
            AkwamLibrary(currentYear),
            CimaClubLibrary(currentYear),
        ))
        val EMPTY = LibraryCatalog(emptyList())
    }
}
