/*
 * Calls admin task endpoints through a TestRestTemplate, either fetching one scrape task by id or
 * querying tasks within a time window as a page. Path and query values are URI template
 * placeholders filled in argument order.
 */
package ai.torrovo.scent.test.client

import ai.torrovo.scent.persist.mongo.v1.ScrapeTask
import ai.torrovo.scent.support.JacksonPageImpl
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.core.ParameterizedTypeReference
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.http.HttpMethod
import java.time.Instant

/**
 * The client must have the same definition as server, or they cannot talk with each other.
 * The client may use a same library to ensure their definitions are same.
 * */
class TestScentAdminClient(
    val restTemplate: TestRestTemplate,
    val server: String = "localhost",
    val port: Int = 8182,
    val contextPath: String = "/api"
) {
    val baseUri get() = String.format("http://%s:%d%s", server, port, contextPath)

    fun getScrapeTask(id: String, authToken: String): ScrapeTask? {
        val url = "$baseUri/x/v1/tasks/{id}?authToken={authToken}"
        // Returns null when the response has no body.
        return restTemplate.getForObject(url, ScrapeTask::class.java, id, authToken)
    }

    /**
     * The default window is the 24 hours (86400 seconds) before the call, since default values are
     * evaluated again on each call.
     */
    fun queryScrapeTasks(
        authToken: String,
        startTime: Instant = Instant.now().minusSeconds(3600 * 24),
        endTime: Instant = Instant.now()
    ): Page<ScrapeTask> {
        val url = "$baseUri/x/v1/tasks/query?authToken={authToken}&startTime={startTime}&endTime={endTime}"
        val responseType = object : ParameterizedTypeReference<JacksonPageImpl<ScrapeTask>>() {}

        // The Instant values are expanded into the template as strings, and a null body gives an
        // empty page.
        val responseEntity = restTemplate.exchange(
            url, HttpMethod.GET, null, responseType, authToken, startTime, endTime
        )
        return responseEntity.body ?: PageImpl(listOf())
    }
}
