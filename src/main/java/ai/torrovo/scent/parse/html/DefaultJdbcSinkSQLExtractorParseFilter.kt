/*
 * A JDBC-sink extractor whose SQL session comes from DefaultSQLSessionCreator.create(), called
 * once per instance. All other behaviour is inherited from
 * AbstractJdbcSinkSQLExtractorParseFilter.
 */
package ai.torrovo.scent.parse.html

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.scent.common.ScentStatusTracker

class DefaultJdbcSinkSQLExtractorParseFilter(
    scentStatusTracker: ScentStatusTracker,
    globalCacheFactory: GlobalCacheFactory,
    conf: ImmutableConfig
) : AbstractJdbcSinkSQLExtractorParseFilter(
    DefaultSQLSessionCreator.create(),
    scentStatusTracker,
    globalCacheFactory,
    conf
)
