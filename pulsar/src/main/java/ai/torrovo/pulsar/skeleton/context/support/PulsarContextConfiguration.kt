/*
 * Declares the crawl components as Spring beans, all configured by the one ImmutableConfig bean.
 * Spring fills each method's parameters from the other beans, so beans are built in dependency
 * order: config, store, driver pool manager, privacy manager, fetcher, fetch component, and last
 * the load component, which joins the page store with fetching. The global cache is reachable only
 * through its factory bean.
 */
package ai.torrovo.pulsar.skeleton.context.support

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.persist.WebDb
import ai.torrovo.pulsar.protocol.browser.driver.WebDriverPoolManager
import ai.torrovo.pulsar.protocol.browser.emulator.BrowserEmulatedFetcher
import ai.torrovo.pulsar.protocol.browser.emulator.context.MultiPrivacyContextManager
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCache
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.pulsar.skeleton.crawl.component.FetchComponent
import ai.torrovo.pulsar.skeleton.crawl.component.LoadComponent
import ai.torrovo.pulsar.skeleton.crawl.fetch.privacy.PrivacyManager
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * The components of a pulsar context. Settings are read from system properties first.
 */
@Configuration
class PulsarContextConfiguration {
    @Bean
    fun conf() = ImmutableConfig()

    @Bean
    fun webDb(conf: ImmutableConfig) = WebDb(conf)

    @Bean
    fun globalCacheFactory(conf: ImmutableConfig) = GlobalCacheFactory(GlobalCache(conf))

    @Bean
    fun driverPoolManager(conf: ImmutableConfig) = WebDriverPoolManager(conf)

    /**
     * The bean is declared as PrivacyManager, so anything that asks for a PrivacyManager gets this
     * MultiPrivacyContextManager.
     */
    @Bean
    fun privacyManager(driverPoolManager: WebDriverPoolManager, conf: ImmutableConfig): PrivacyManager =
        MultiPrivacyContextManager(driverPoolManager, conf)

    /**
     * Beans are singletons by default, so the fetcher and the privacy manager share one driver
     * pool manager.
     */
    @Bean
    fun browserEmulatedFetcher(privacyManager: PrivacyManager, driverPoolManager: WebDriverPoolManager, conf: ImmutableConfig) =
        BrowserEmulatedFetcher(privacyManager, driverPoolManager, conf)

    @Bean
    fun fetchComponent(fetcher: BrowserEmulatedFetcher) = FetchComponent(fetcher)

    @Bean
    fun loadComponent(webDb: WebDb, fetchComponent: FetchComponent) = LoadComponent(webDb, fetchComponent)
}
