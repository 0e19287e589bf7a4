/*
 * Accepts v2 scrape requests and reports their status from the repository. submit parses the
 * priority, builds a task with one XSqlTaskStatus per named SQL query, and normalizes the url
 * together with its args through the v1 handler's session. It then saves the task and submits a
 * ScrapeHyperlinkV2 to the handler's fetch queue, giving it a callback that saves the task again.
 * getStatus answers only for a stored task whose auth token matches the request.
 */
package ai.torrovo.scent.rest.api.service.v2

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.scent.boot.autoconfigure.component.ScrapeTaskV1Handler
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeTaskStatusV2Repository
import ai.torrovo.scent.crawl.serialize.ScrapeRequestV2
import ai.torrovo.scent.crawl.serialize.ScrapeResponseV2
import ai.torrovo.scent.crawl.serialize.ScrapeStatusRequest
import ai.torrovo.scent.crawl.urls.ScrapeHyperlinkV2
import ai.torrovo.scent.persist.mongo.v2.ScrapeTaskStatusV2
import ai.torrovo.scent.persist.mongo.v2.XSqlTaskStatus
import ai.torrovo.scent.rest.api.common.IllegalRequestException
import ai.torrovo.scent.rest.api.common.NotFoundException
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service

/**
 * Scrape API v2: a task is one url loaded once and any number of named X-SQL queries run on the page.
 * Tasks are stored as [ScrapeTaskStatusV2] and fetched through the crawl loop and session of the v1 scrape handler.
 */
@Service
class ScrapeServiceV2(
    private val handler: ScrapeTaskV1Handler,
    private val repository: ScrapeTaskStatusV2Repository,
    private val globalCacheFactory: GlobalCacheFactory,
) {
    private val logger = getLogger(ScrapeServiceV2::class)

    @Throws(IllegalRequestException::class)
    fun submit(request: ScrapeRequestV2): String {
        val priority = handler.parsePriority(request.priority)
        val task = ScrapeTaskStatusV2(
            request.authToken, request.remoteAddr, priority = priority.value,
            url = request.url, args = request.args, callbackUrl = request.callbackUrl
        )
        // Each named query becomes its own status entry, in the order the request's sqls yield
        // them.
        task.sqlTasks = request.sqls.map { (name, sql) -> XSqlTaskStatus(name, sql) }.toMutableList()

        val session = handler.session
        // The url and args are joined by a space; with no args, the trim leaves the url alone.
        val normUrl = session.normalizeOrNull("${request.url} ${request.args ?: ""}".trim())
        if (normUrl == null) {
            // A bad url is still stored, with status 400, before the request is rejected.
            task.statusCode = 400
            repository.save(task)
            throw IllegalRequestException("Bad url in request: ${request.url}")
        }

        // the id is assigned by the store, and the hyperlink's args carry it
        repository.save(task)
        // The id exists only after the first save; requireNotNull throws if the store did not
        // assign one.
        val id = requireNotNull(task.id)
        // The callback lets the hyperlink save the task again as its state changes.
        val hyperlink = ScrapeHyperlinkV2(normUrl, task, session, handler.sinkCommitter,
            { repository.save(it) }, globalCacheFactory)
        handler.submitFetchUrlOrThrow(priority.value, hyperlink)

        logger.info("Accepted v2 | {} | {}", task.remoteAddr, normUrl.spec)
        return id
    }

    @Throws(NotFoundException::class)
    fun getStatus(request: ScrapeStatusRequest): ScrapeResponseV2 {
        // A wrong token gets the same NotFoundException as a missing id, so a caller with another
        // token cannot tell that the id exists.
        val task = repository.findByIdOrNull(request.id)?.takeIf { it.authToken == request.authToken }
            ?: throw NotFoundException("No task ${request.id}")
        return ScrapeResponseV2(task)
    }
}
