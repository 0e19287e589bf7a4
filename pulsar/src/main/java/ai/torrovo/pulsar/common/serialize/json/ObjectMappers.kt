package ai.torrovo.pulsar.common.serialize.json

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * A JSON mapper for Kotlin classes and java.time values (written as ISO text); unknown properties are
 * ignored when reading.
 */
fun pulsarObjectMapper(): ObjectMapper = jacksonObjectMapper()
    .registerModule(JavaTimeModule())
    .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
    .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

/** [pulsarObjectMapper] writing indented JSON. */
fun prettyPulsarObjectMapper(): ObjectMapper = pulsarObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
