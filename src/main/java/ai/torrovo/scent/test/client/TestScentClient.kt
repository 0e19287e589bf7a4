/*
 * Wraps a TestRestTemplate to call a running server's scrape, status, dashboard and download
 * endpoints over HTTP. Every URL is built from the server, port and context path, and its braced
 * placeholders are filled from the trailing call arguments in order. await polls getScrapeStatus
 * for one id until the scrape is done or the poll limit runs out.
 */
package ai.torrovo.scent.test.client

import ai.torrovo.pulsar.common.sleepSeconds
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

class TestScentClient(
    val restTemplate: TestRestTemplate,
    val server: String = "localhost",
    val port: Int = 8182,
    val contextPath: String = "/api"
) {
    val baseUri: String get() = String.format("http://%s:%d%s", server, port, contextPath)

    val scrapeBaseUri = "$baseUri/x/a"

    val scrapeApi = "$scrapeBaseUri/q"

    /**
     * RestTemplate fills template variables by position, so id must be passed before authToken.
     */
    val scrapeStatusApi = "$scrapeBaseUri/status?id={id}&authToken={authToken}"

    val scrapeStatusesApi = "$scrapeBaseUri/statuses?ids={ids}&authToken={authToken}"

    val userBaseUri = "$baseUri/users/{authToken}"

    val dashboardApi = "$userBaseUri/dashboard"

    val downloadApi = "$userBaseUri/download"

    fun dashboard(authToken: String, refresh: Boolean = false): UserDashboard {
        val url = "${dashboardApi}?refresh={refresh}"
        // authToken fills the placeholder in userBaseUri and refresh fills the one appended here,
        // matching their order in the URL.
        return restTemplate.getForObject(url, UserDashboard::class.java, authToken, refresh)
    }

    fun scrape(request: ScrapeRequestV1): String {
        return restTemplate.postForObject(scrapeApi, request, String::class.java)
    }

    fun getScrapeStatus(id: String, authToken: String, debugLevel: Int = 0): ScrapeResponse {
        return restTemplate.getForObject(scrapeStatusApi, ScrapeResponse::class.java, id, authToken)
    }

    fun getScrapeStatuses(ids: Iterable<String>, authToken: String, debugLevel: Int = 0): List<ScrapeResponse> {
        // The anonymous subclass keeps the generic element type at runtime, so the JSON array
        // deserializes into ScrapeResponse objects.
        val typeRef = object : ParameterizedTypeReference<ArrayList<ScrapeResponse>>() {}
        // Ids are trimmed and joined with a pipe into one variable, so [" a", "b "] becomes "a|b".
        // A missing body yields an empty list.
        return restTemplate.exchange(
            scrapeStatusesApi, HttpMethod.GET, null, typeRef, ids.joinToString("|") { it.trim() }, authToken
        ).body ?: listOf()
    }

    fun download(
        authToken: String,
        pageNumber: Int = 0,
        pageSize: Int = 500
    ): Page<CompactedScrapeResponse> {
        val url = "${downloadApi}?pageNumber={pageNumber}&pageSize={pageSize}"
        val typeRef = object : ParameterizedTypeReference<JacksonPageImpl<CompactedScrapeResponse>>() {}
        val responseEntity = restTemplate.exchange(url, HttpMethod.GET, null, typeRef, authToken, pageNumber, pageSize)
        // A missing body gives an empty page instead of null.
        return responseEntity.body ?: PageImpl<CompactedScrapeResponse>(listOf())
    }

    /**
     * Polls until the scrape is done; maxPolls counts polls, not seconds, so the longest wait is
     * about maxPolls × checkInterval seconds (120 × 5 = 600 by default).
     */
    fun await(
        id: String,
        authToken: String,
        onResponded: (ScrapeResponse) -> Unit = {},
        onComplete: (ScrapeResponse) -> Unit = {},
        onTimeout: (ScrapeResponse) -> Unit = {},
        checkInterval: Long = 5,
        maxPolls: Long = 120
    ): ScrapeResponse {
        var i = 0
        var response: ScrapeResponse

        do {
            response = getScrapeStatus(id, authToken)
            if (!response.isDone) {
                // A finished scrape returns without delay. A pending one waits before onResponded
                // runs, including after the final poll.
                sleepSeconds(checkInterval)
            }
            onResponded(response)
        } while (!response.isDone && ++i < maxPolls)

        // A done response stops the loop before i is incremented, so reaching here with i >=
        // maxPolls always means the last response was not done.
        if (i >= maxPolls) {
            onTimeout(response)
        } else {
            onComplete(response)
        }

        return response
    }
}
