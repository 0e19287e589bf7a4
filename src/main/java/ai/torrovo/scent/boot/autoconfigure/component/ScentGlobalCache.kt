/*
 * Spring bean that replaces the global cache's URL pool with the injected ScentUrlPool,
 * initializing that pool in the constructor before assigning it.
 */
package ai.torrovo.scent.boot.autoconfigure.component

import ai.torrovo.pulsar.common.collect.UrlPool
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCache
import org.springframework.stereotype.Component

@Component
open class ScentGlobalCache(
    loadingUrlPool: ScentUrlPool,
    conf: ImmutableConfig
) : GlobalCache(conf) {
    final override var urlPool: UrlPool

    init {
        loadingUrlPool.initialize()

        this.urlPool = loadingUrlPool
    }
}
