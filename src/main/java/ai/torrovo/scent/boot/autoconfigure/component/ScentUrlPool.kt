/*
 * Spring bean providing a loading URL pool that draws from the injected external URL loader, with
 * the fixed value 220 passed as its second argument.
 */
package ai.torrovo.scent.boot.autoconfigure.component

import ai.torrovo.pulsar.common.collect.ExternalUrlLoader
import ai.torrovo.pulsar.common.collect.LoadingUrlPool
import ai.torrovo.pulsar.common.config.ImmutableConfig
import org.springframework.stereotype.Component

@Component
open class ScentUrlPool(
    loader: ExternalUrlLoader,
    conf: ImmutableConfig
): LoadingUrlPool(
    loader,
    220, conf
)
