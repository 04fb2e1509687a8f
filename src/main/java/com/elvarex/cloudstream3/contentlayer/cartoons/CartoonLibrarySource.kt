package com.elvarex.cloudstream3.contentlayer.cartoons

/**
 * Supplies the candidate cartoon titles of a provider.
 */
interface CartoonLibrarySource {
    /**
     * Suspending, so it is called from a coroutine or suspend function.
     */
    suspend fun listCartoons(): List<ListedCartoon>?
}
