package com.elvarex.cloudstream3.ui.wolf.live

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * ONE reader for the Live catalog.  Unknown properties are ignored
 * (`FAIL_ON_UNKNOWN_PROPERTIES` off), so newer files with extra fields still decode.
 */
object LiveJson {

    /**
     * One shared mapper. A Jackson ObjectMapper can be shared across threads once configured.
     */
    val mapper: ObjectMapper =
        jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)


}
