/*
 * Wraps a RestTemplate to call a scrape and user HTTP API whose base URI is built from the server,
 * port and context path. Every endpoint string comes from that base in property initializers.
 * Placeholders such as {authToken} are filled by RestTemplate from each call's trailing arguments,
 * in order. Scrape submission returns the raw string body, while status lookups and the paged
 * download decode JSON into typed responses.
 */
package ai.torrovo.scent.support

import ai.torrovo.scent.crawl.serialize.CompactedScrapeResponse
import ai.torrovo.scent.crawl.serialize.ScrapeRequestV1
import ai.torrovo.scent.crawl.serialize.ScrapeResponse
import ai.torrovo.scent.entities.UserDashboard
import org.springframework.core.ParameterizedTypeReference
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.http.HttpMethod
import org.springframework.web.client.RestTemplate

class ScentRestClient(
    val restTemplate: RestTemplate,
    val server: String = "localhost",
    val port: Int = 8182,
    val contextPath: String = "/api"
) {
    fun getBaseUri(): String {
        return String.format("http://%s:%d%s", server, port, contextPath)
    }

    /**
     * These initializers call getBaseUri, which works because Kotlin assigns the constructor
     * properties before any body initializer runs.
     */
    private val scrapeBaseUri = "${getBaseUri()}/x/a"
    private val scrapeApi = "$scrapeBaseUri/q"
    /**
     * The {id} and {authToken} variables are filled positionally by RestTemplate from the trailing
     * arguments, in declaration order.
     */
    private val scrapeStatusApi = "$scrapeBaseUri/status?id={id}&authToken={authToken}"
    private val scrapeStatusesApi = "$scrapeBaseUri/statuses?ids={ids}&authToken={authToken}"
    /**
     * {authToken} sits in the path here, so it must be the first trailing argument in dashboard
     * and download.
     */
    private val userBaseUri = "${getBaseUri()}/users/{authToken}"
    private val dashboardApi = "$userBaseUri/dashboard"
    private val downloadApi = "${userBaseUri}/download"

    fun dashboard(authToken: String, refresh: Boolean = false): UserDashboard? {
        val getDashboardUrl = "$dashboardApi?refresh={refresh}"
        // The trailing arguments fill {authToken} and then {refresh}.
        return restTemplate.getForObject(getDashboardUrl, UserDashboard::class.java, authToken, refresh)
    }

    fun scrape(request: ScrapeRequestV1): String? {
        return restTemplate.postForObject(scrapeApi, request, String::class.java)
    }

    fun getScrapeStatus(id: String, authToken: String): ScrapeResponse? {
        return restTemplate.getForObject(scrapeStatusApi, ScrapeResponse::class.java, id, authToken)
    }

    fun getScrapeStatuses(ids: Iterable<String>, authToken: String): List<ScrapeResponse> {
        val typeRef = object : ParameterizedTypeReference<ArrayList<ScrapeResponse>>() {}
        // Ids are trimmed and joined with "|", e.g. [" a", "b "] becomes "a|b", and sent as the
        // single {ids} value.
        val joinedIds = ids.joinToString("|") { it.trim() }
        // No request entity is sent, so only the URI variables carry data: joinedIds fills {ids}
        // and authToken fills {authToken}.
        val response = restTemplate.exchange(scrapeStatusesApi, HttpMethod.GET, null, typeRef, joinedIds, authToken)
        // A response without a body yields an empty list rather than null.
        return response.body ?: listOf()
    }

    fun download(authToken: String, pageNumber: Int = 0, pageSize: Int = 500): Page<CompactedScrapeResponse> {
        // The anonymous subclass keeps the generic type so Jackson can use JacksonPageImpl's JSON
        // constructor, which fails if totalElements is missing.
        val typeRef = object : ParameterizedTypeReference<JacksonPageImpl<CompactedScrapeResponse>>() {}
        val uri = "$downloadApi?pageNumber={pageNumber}&pageSize={pageSize}"
        // The trailing arguments fill {authToken}, {pageNumber} and {pageSize} in that order, and
        // the defaults ask for page 0 with 500 items.
        val response = restTemplate.exchange(uri, HttpMethod.GET, null, typeRef, authToken, pageNumber, pageSize)
        // A missing body yields an empty unpaged page.
        return response.body ?: PageImpl(listOf())
    }
}
