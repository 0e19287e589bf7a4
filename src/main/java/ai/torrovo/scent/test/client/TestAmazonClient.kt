/*
 * Wraps a TestRestTemplate with typed calls to scrape endpoints and per-user endpoints, building
 * each URL from the server, port and context path. Most URLs are Spring URI templates whose
 * {placeholders} are filled positionally from the trailing arguments of each call. The list and
 * page calls fall back to an empty list or empty page when the response body is null.
 */
package ai.torrovo.scent.test.client

import ai.torrovo.scent.crawl.serialize.CompactedScrapeResponse
import ai.torrovo.scent.crawl.serialize.ScrapeRequestV1
import ai.torrovo.scent.crawl.serialize.ScrapeResponse
import ai.torrovo.scent.entities.UserDashboard
import ai.torrovo.scent.support.JacksonPageImpl
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.core.ParameterizedTypeReference
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.http.HttpMethod

/**
 * The client must have the same definition as server, or they cannot talk with each other.
 * The client may use a same library to ensure their definitions are same.
 * */
class TestAmazonClient(
    val restTemplate: TestRestTemplate,
    val server: String = "localhost",
    val port: Int = 8182,
    val contextPath: String = "/api"
) {
    val baseUri get() = String.format("http://%s:%d%s", server, port, contextPath)
    private val scrapeBaseUri = "$baseUri/x/a"
    private val scrapeApi = "$scrapeBaseUri/q"
    /**
     * Placeholders are filled positionally, so the first argument becomes id and the second
     * authToken.
     */
    private val scrapeStatusApi = "$scrapeBaseUri/status?id={id}&authToken={authToken}"
    /**
     * The {authToken} placeholder comes first in these templates, so the user calls pass the token
     * before any other value.
     */
    private val userBaseUri = "$baseUri/users/{authToken}"
    private val dashboardApi = "$userBaseUri/dashboard"
    private val downloadApi = "$userBaseUri/download"

    fun dashboard(authToken: String, refresh: Boolean = false): UserDashboard {
        // The refresh value is filled after authToken, so a token abc with false gives
        // .../users/abc/dashboard?refresh=false.
        val url = "$dashboardApi?refresh={refresh}"
        return restTemplate.getForObject(url, UserDashboard::class.java, authToken, refresh)
    }

    fun scrape(request: ScrapeRequestV1): String {
        return restTemplate.postForObject(scrapeApi, request, String::class.java)
    }

    fun getScrapeStatus(id: String, authToken: String): ScrapeResponse {
        return restTemplate.getForObject(scrapeStatusApi, ScrapeResponse::class.java, id, authToken)
    }

    fun getScrapeStatuses(ids: Iterable<String>, authToken: String, debug: Int = 0): List<ScrapeResponse> {
        val uri = "$baseUri/x/a/statuses?ids={ids}&authToken={authToken}&debug={debug}"
        val responseType = object : ParameterizedTypeReference<ArrayList<ScrapeResponse>>() {}
        // The ids are trimmed and joined with a pipe into a single query value, so [" a", "b "]
        // becomes a|b.
        val responseEntity = restTemplate.exchange(
            uri, HttpMethod.GET, null, responseType, ids.joinToString("|") { it.trim() }, authToken, debug
        )
        return responseEntity.body ?: listOf()
    }

    fun download(authToken: String, pageNumber: Int = 0): Page<CompactedScrapeResponse> {
        // The pageNumber value is put into the string directly, while authToken stays a
        // placeholder that the exchange call fills.
        val uri = "$downloadApi?pageNumber=$pageNumber"
        val responseType = object : ParameterizedTypeReference<JacksonPageImpl<CompactedScrapeResponse>>() {}

        val responseEntity = restTemplate.exchange(uri, HttpMethod.GET, null, responseType, authToken)
        return responseEntity.body ?: PageImpl(listOf())
    }
}
