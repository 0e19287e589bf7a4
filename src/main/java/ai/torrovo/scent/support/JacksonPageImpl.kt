/*
 * Lets Jackson rebuild a Spring Data page from its JSON form through the creator constructor; the
 * other constructors pass straight to PageImpl.
 */
package ai.torrovo.scent.support

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import org.springframework.data.domain.PageImpl
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Pageable

/**
 * A PageImpl that allows customized deserialization
 *
 * */
class JacksonPageImpl<T> : PageImpl<T> {
    /**
     * Only content, number, size and totalElements shape the page; the other properties are
     * accepted but ignored, and a null totalElements throws a NullPointerException.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
    @JsonProperty("content") content: List<T>,
    @JsonProperty("number") number: Int,
    @JsonProperty("size") size: Int,
    @JsonProperty("totalElements") totalElements: Long?,
    @JsonProperty("pageable") pageable: JsonNode,
    @JsonProperty("last") last: Boolean,
    @JsonProperty("totalPages") totalPages: Int,
    @JsonProperty("sort") sort: JsonNode,
    @JsonProperty("first") first: Boolean,
    @JsonProperty("numberOfElements") numberOfElements: Int): super(content, PageRequest.of(number, size), totalElements!!)

    constructor(content: List<T>, pageable: Pageable, total: Long): super(content, pageable, total)
    constructor(content: List<T>): super(content)

    /**
     * Yields an empty, unpaged page over a fresh mutable list.
     */
    constructor(): super(mutableListOf())
}
