package ai.torrovo.pulsar.skeleton.context.support

import ai.torrovo.pulsar.common.brief
import ai.torrovo.pulsar.common.collect.UrlFeeder
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.urls.URLUtils
import ai.torrovo.pulsar.common.urls.UrlAware
import ai.torrovo.pulsar.common.warnInterruptible
import ai.torrovo.pulsar.dom.Documents
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebDb
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.persist.model.GoraWebPage
import ai.torrovo.pulsar.skeleton.common.options.LoadOptions
import ai.torrovo.pulsar.skeleton.common.urls.NormURL
import ai.torrovo.pulsar.skeleton.context.PulsarContext
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.pulsar.skeleton.crawl.component.FetchComponent
import ai.torrovo.pulsar.skeleton.crawl.component.LoadComponent
import ai.torrovo.pulsar.skeleton.crawl.filter.ChainUrlNormalizer
import ai.torrovo.pulsar.skeleton.session.PulsarSession
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass

/**
 * A pulsar context over a Spring application context. If that application context does not hold the components of
 * [PulsarContextConfiguration], they are made in a child application context of it. A bean asked for by [getBean]
 * that neither holds is made then, and kept. Closing the context closes its sessions and the application contexts.
 */
abstract class AbstractPulsarContext(
    val applicationContext: ConfigurableApplicationContext
) : PulsarContext {
    private val closed = AtomicBoolean()
    protected val sessions = ConcurrentHashMap<Int, PulsarSession>()

    override val id = idGen.incrementAndGet()

    override val unmodifiedConfig: ImmutableConfig by lazy { getBean(ImmutableConfig::class) }
    val webDb: WebDb by lazy { getBean(WebDb::class) }
    val fetchComponent: FetchComponent by lazy { getBean(FetchComponent::class) }
    val loadComponent: LoadComponent by lazy { getBean(LoadComponent::class) }
    val globalCacheFactory: GlobalCacheFactory by lazy { getBean(GlobalCacheFactory::class) }

    /** the application context that holds the components */
    private val beans: ConfigurableApplicationContext =
        if (applicationContext.getBeanNamesForType(LoadComponent::class.java).isNotEmpty()) applicationContext
        else AnnotationConfigApplicationContext().also {
            it.parent = applicationContext
            it.register(PulsarContextConfiguration::class.java)
            it.refresh()
        }

    override val isActive get() = !closed.get() && beans.isActive

    override val urlNormalizer = ChainUrlNormalizer()

    override fun <T : Any> getBean(clazz: KClass<T>): T {
        val beanFactory = beans.beanFactory
        return beans.getBeanProvider(clazz.java).getIfAvailable {
            synchronized(beanFactory) {
                beans.getBeanProvider(clazz.java).getIfAvailable {
                    beanFactory.createBean(clazz.java).also { beanFactory.registerSingleton(clazz.java.name, it) }
                }
            }
        }
    }

    override fun closeSession(session: PulsarSession) {
        sessions.remove(session.id)
    }

    /**
     * The url without its arguments, with the arguments merged into [options] (the url's arguments win).
     * The url is passed through [urlNormalizer]; an url that is dropped or is not a valid url gives a nil NormURL.
     */
    override fun normalize(url: String, options: LoadOptions, toItemOption: Boolean): NormURL {
        val (spec, args) = URLUtils.splitUrlArgs(url)
        var finalOptions = if (args.isBlank()) options else LoadOptions.parse("$options $args", options.conf).also {
            it.rawEvent = options.rawEvent
            it.rawItemEvent = options.rawItemEvent
        }
        if (toItemOption) {
            finalOptions = finalOptions.createItemOptions()
        }
        val normalized = urlNormalizer(spec)?.let { URLUtils.getURLOrNull(it) } ?: return NormURL(NormURL.NIL_SPEC, finalOptions)
        val finalSpec = if (finalOptions.ignoreUrlQuery) normalized.toString().substringBefore('?') else normalized.toString()
        return NormURL(finalSpec, finalOptions, href = spec.takeIf { it != finalSpec })
    }

    override fun load(normUrl: NormURL): WebPage {
        if (normUrl.isNil) return GoraWebPage.NIL
        return loadComponent.load(normUrl)
    }

    override suspend fun loadDeferred(normUrl: NormURL): WebPage {
        if (normUrl.isNil) return GoraWebPage.NIL
        return loadComponent.loadDeferred(normUrl)
    }

    override fun getOrNull(url: String) = webDb.getOrNull(url)

    /** the document of [page], whose head keeps the page's url as its normalized uri */
    override fun parse(page: WebPage): FeaturedDocument {
        if (page.isNil || page.content == null) return FeaturedDocument.NIL
        val document = Documents.parse(page.contentAsString, page.url)
        if (document.normalizedURI == null) {
            document.document.head().appendElement("link").attr("rel", "normalizedURI").attr("href", page.url)
        }
        return document
    }

    override fun persist(page: WebPage) = webDb.put(page)

    override fun flush() = webDb.flush()

    override fun submit(url: UrlAware): PulsarContext {
        globalCacheFactory.globalCache.urlPool.add(url)
        return this
    }

    /**
     * The submitted urls that are still in the url pool (no crawl loop has taken them) are loaded here, one by one,
     * in the calling thread; a failure is logged and the next url is loaded.
     */
    override fun await() {
        createSession().use { session ->
            UrlFeeder(globalCacheFactory.globalCache.urlPool).forEach { url ->
                try {
                    session.load(url)
                } catch (e: Exception) {
                    warnInterruptible(this, e, e.brief("Failed to load ${url.url} - "))
                }
            }
        }
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            sessions.values.toList().forEach { it.close() }
            beans.close()
            applicationContext.close()
        }
    }

    companion object {
        private val idGen = AtomicInteger()
    }
}
