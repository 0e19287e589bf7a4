/*
 * Runs a crawl as a guarded, fire-and-forget job. start() launches it once until stop() clears the
 * flag, and the job performs setup, inject, generate and fetch strictly in that order. Exceptions
 * from any phase are logged and not rethrown.
 */
package ai.torrovo.scent.crawl

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import org.slf4j.LoggerFactory

/**
 * Crawl loop
 * */
abstract class AbstractRunnableCrawler: RunnableCrawler {
    private val logger = LoggerFactory.getLogger(AbstractRunnableCrawler::class.java)

    protected val started = AtomicBoolean()
    override var name: String = this::class.simpleName ?: "RunnableCrawler"

    val isRunning get() = started.get()

    open fun start() {
        // compareAndSet lets only the first caller launch; repeat calls are no-ops while the flag
        // stays true.
        if (started.compareAndSet(false, true)) {
            run()
        }
    }

    open fun stop() {
        started.set(false)
    }

    override fun run() {
        // Launched on GlobalScope, so run() returns at once and the crawl is not tied to the
        // caller's lifetime.
        GlobalScope.launch {
            supervisorScope {
                run(this)
            }
        }
    }

    override suspend fun run(scope: CoroutineScope) {
        try {
            run0(scope)
        } catch (e: InterruptedException) {
            // Catching InterruptedException clears the thread's interrupt status, so it is set
            // again here.
            Thread.currentThread().interrupt()
            logger.warn(e.message)
        } catch (e: CancellationException) {
            logger.warn(e.message)
        } catch (e: Throwable) {
            // A failure in any phase ends the run here, skipping all later phases.
            logger.warn("Unexpected exception", e)
        }
    }

    protected suspend fun run0(scope: CoroutineScope) {
        logger.info("1. Setup ...")
        setup()

        logger.info("2. Injecting seed urls ...")
        inject()

        logger.info("3. Generating fetch urls form existing pages, or other sources ...")
        generate()

        logger.info("4. Ready to fetch ...")
        fetch(scope)
    }
}
