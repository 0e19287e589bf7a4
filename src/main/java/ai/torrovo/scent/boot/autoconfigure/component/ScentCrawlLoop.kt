/*
 * Registers the streaming crawl loop as the primary bean of its type, built from the immutable
 * config under the name ScentCrawlLoop.
 */
package ai.torrovo.scent.boot.autoconfigure.component

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.skeleton.crawl.impl.StreamingCrawlLoop
import org.springframework.context.annotation.Primary
import org.springframework.stereotype.Component

@Primary
@Component
open class ScentCrawlLoop(
    unmodifiedConfig: ImmutableConfig
): StreamingCrawlLoop(
    unmodifiedConfig, "ScentCrawlLoop"
)
