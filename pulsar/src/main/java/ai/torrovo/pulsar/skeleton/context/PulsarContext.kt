package ai.torrovo.pulsar.skeleton.context

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.urls.UrlAware
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.skeleton.common.options.LoadOptions
import ai.torrovo.pulsar.skeleton.common.urls.NormURL
import ai.torrovo.pulsar.skeleton.crawl.filter.ChainUrlNormalizer
import ai.torrovo.pulsar.skeleton.session.PulsarSession
import kotlin.reflect.KClass

/**
 * The components that load, parse and store pages, shared by the sessions made from it.
 */
interface PulsarContext : AutoCloseable {
    val id: Int
    val unmodifiedConfig: ImmutableConfig
    val isActive: Boolean
    /** applied to every url a session loads */
    val urlNormalizer: ChainUrlNormalizer

    fun createSession(): PulsarSession
    fun closeSession(session: PulsarSession)

    fun <T : Any> getBean(clazz: KClass<T>): T

    fun normalize(url: String, options: LoadOptions, toItemOption: Boolean = false): NormURL
    fun load(normUrl: NormURL): WebPage
    suspend fun loadDeferred(normUrl: NormURL): WebPage
    fun getOrNull(url: String): WebPage?
    fun parse(page: WebPage): FeaturedDocument
    fun persist(page: WebPage)
    fun flush()
    fun submit(url: UrlAware): PulsarContext
    /** loads the submitted urls that no crawl loop has taken yet, and returns when they are loaded */
    fun await()
}
