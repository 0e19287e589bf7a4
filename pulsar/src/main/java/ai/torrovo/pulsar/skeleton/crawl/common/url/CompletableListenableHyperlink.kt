package ai.torrovo.pulsar.skeleton.crawl.common.url

import ai.torrovo.pulsar.common.Priority13
import ai.torrovo.pulsar.common.urls.ComparableUrlAware
import ai.torrovo.pulsar.common.urls.UrlAware
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * A listenable hyperlink that is also the future result of its load: whoever handles the load completes it,
 * and whoever submitted it may wait for the result.
 */
open class CompletableListenableHyperlink<T>(
    url: String,
    text: String = "",
    order: Int = 0,
    referrer: String? = null,
    args: String? = null,
    href: String? = null,
    priority: Int = Priority13.NORMAL.value,
) : ListenableHyperlink(url, text, order, referrer, args, href, priority), ComparableUrlAware, Future<T> {
    private val future = CompletableFuture<T>()

    open fun complete(value: T): Boolean = future.complete(value)

    open fun completeExceptionally(e: Throwable): Boolean = future.completeExceptionally(e)

    override fun cancel(mayInterruptIfRunning: Boolean) = future.cancel(mayInterruptIfRunning)

    override fun isCancelled() = future.isCancelled

    override fun isDone() = future.isDone

    override fun get(): T = future.get()

    override fun get(timeout: Long, unit: TimeUnit): T = future.get(timeout, unit)

    override fun compareTo(other: UrlAware) = url.compareTo(other.url)
}
