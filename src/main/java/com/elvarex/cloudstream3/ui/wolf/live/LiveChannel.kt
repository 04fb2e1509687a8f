/*
 * Holds one live channel and its streams; every field has a default, so an instance can be built
 * with no arguments.
 */
package com.elvarex.cloudstream3.ui.wolf.live

/** قناة تلفاز واحدة, تجمع كل الجودات/المصادر الخاصة بها. */
data class LiveChannel(
    val id: String = "",
    val sourceId: String = "",
    val name: String = "",
    val altNames: List<String> = emptyList(),
    val logo: String? = null,
    val country: String? = null,
    val languages: List<String> = emptyList(),
    val categories: List<String> = emptyList(),
    val network: String? = null,
    val networkId: String? = null,
    val website: String? = null,
    val streams: List<LiveStream> = emptyList(),
) {
    /**
     * The first stream counts as the main one; with no streams, primary and quality are both null.
     */
    val primary: LiveStream? get() = streams.firstOrNull()
    val quality: String? get() = primary?.quality
}
