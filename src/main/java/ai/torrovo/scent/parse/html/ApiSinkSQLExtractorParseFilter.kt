/*
 * Sends extracted rows to an HTTP endpoint in batches. Rows wait in pendingResultManager until
 * shouldCommit sees a sink with both a URL and a token and at least syncBatchSize pending rows.
 * doCommit then turns the batch's result sets into entity records, wraps them in an ASSEResponse,
 * serializes it to JSON and POSTs it with a bearer token. Every step reads asseConfig, so it must
 * be set before any rows are committed.
 */
package ai.torrovo.scent.parse.html

import ai.torrovo.pulsar.common.ResourceStatus
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.ql.h2.utils.ResultSetUtils
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.scent.common.ScentStatusTracker
import ai.torrovo.scent.common.jackson.scentObjectMapper
import ai.torrovo.scent.entities.ASSEConfig
import ai.torrovo.scent.entities.ASSEResponse
import ai.torrovo.scent.skeleton.ScentSession

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

abstract class ApiSinkSQLExtractorParseFilter(
    session: ScentSession,
    scentStatusTracker: ScentStatusTracker,
    globalCacheFactory: GlobalCacheFactory,
    conf: ImmutableConfig
) : AbstractSinkAwareSQLExtractorParseFilter(session, scentStatusTracker, globalCacheFactory, conf) {
    /**
     * Read on each call, so assigning a new config changes the target of later commits.
     */
    var asseConfig = ASSEConfig()
        set(value) {
            field = value
        }
    /**
     * One client per filter, reused for every request.
     */
    private val client = HttpClient.newHttpClient()
    private val logger = getLogger(ApiSinkSQLExtractorParseFilter::class)

    override val hasSink
        get() = asseConfig.url.isNotBlank() && asseConfig.authToken.isNotBlank()

    override val sinkCollection get() = asseConfig.collection

    override fun shouldCommit(): Boolean {
        // With syncBatchSize 100, 99 pending rows returns false and 100 returns true.
        return hasSink && pendingResultManager.size() >= asseConfig.syncBatchSize
    }

    override fun doCommit(pendingResult: SinkAwarePendingResult) {
        // An inactive filter or an empty batch sends no request at all.
        if (!isActive || pendingResult.isEmpty) return

        val resultSets = pendingResult.resultSets.map { it.resultSet }
        val records = ResultSetUtils.getEntitiesFromResultSets(resultSets)
        val response = ASSEResponse(ResourceStatus.SC_OK, "UUID", records)
        val responseBody = scentObjectMapper().writeValueAsString(response)

        // The reply is awaited, so a failed request reaches the committer's error log, and an error status is
        // logged here.
        val request = HttpRequest.newBuilder(URI.create(asseConfig.url))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer ${asseConfig.authToken}")
            .POST(HttpRequest.BodyPublishers.ofString(responseBody))
            .build()

        // send blocks until the reply arrives, and a transport failure propagates as an exception.
        val reply = client.send(request, HttpResponse.BodyHandlers.ofString())
        // Error statuses are only logged, and the method returns normally.
        if (reply.statusCode() !in 200..299) {
            logger.warn("Failed to commit {} rows to api sink | {} | {}", records.size, reply.statusCode(), reply.body())
        }
    }
}
