package ai.torrovo.scent.common.jackson

import ai.torrovo.pulsar.common.serialize.json.pulsarObjectMapper
import com.fasterxml.jackson.databind.ObjectMapper

/** The JSON mapper of scent's entities and responses: Kotlin classes, java.time as ISO text. */
fun scentObjectMapper(): ObjectMapper = pulsarObjectMapper()
