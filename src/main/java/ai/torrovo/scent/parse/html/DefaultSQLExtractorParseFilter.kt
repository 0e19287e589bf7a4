/*
 * A plain SQL extractor whose session comes from DefaultSQLSessionCreator.create(), called once
 * per instance. All other behaviour is inherited from AbstractSQLExtractorParseFilter.
 */
package ai.torrovo.scent.parse.html

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.scent.common.ScentStatusTracker

class DefaultSQLExtractorParseFilter(
    scentStatusTracker: ScentStatusTracker,
    globalCacheFactory: GlobalCacheFactory,
    conf: ImmutableConfig
) : AbstractSQLExtractorParseFilter(
    DefaultSQLSessionCreator.create(),
    scentStatusTracker,
    globalCacheFactory,
    conf
)
