// Stand-in for the distributed lock library (com.github.alturkovic distributed-lock, MongoDB flavor), which no
// registry here serves for Spring Boot 3: the configuration that registers the lock aspect.
package ai.torrovo.commons.distributed.lock.mongo.configuration

import ai.torrovo.commons.distributed.lock.mongo.MongoLock
import ai.torrovo.commons.distributed.lock.mongo.MongoLockedAspect
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.EnableAspectJAutoProxy
import org.springframework.data.mongodb.core.MongoTemplate

@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
class MongoDistributedLockConfiguration {
    @Bean
    fun mongoLockedAspect(mongoTemplate: MongoTemplate): MongoLockedAspect = MongoLockedAspect(MongoLock(mongoTemplate))
}
