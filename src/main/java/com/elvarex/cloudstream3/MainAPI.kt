package com.elvarex.cloudstream3

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.kotlin.kotlinModule

/** Jackson, for the key store and the providers' JSON. */
val mapper: JsonMapper = JsonMapper.builder().addModule(kotlinModule())
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).build()

/** A subtitle track a provider found, with the headers its request needs. */
class SubtitleFile(val lang: String, val url: String) {
    var headers: Map<String, String> = emptyMap()
}

fun newSubtitleFile(lang: String, url: String, initializer: SubtitleFile.() -> Unit = {}): SubtitleFile =
    SubtitleFile(lang, url).apply(initializer)
