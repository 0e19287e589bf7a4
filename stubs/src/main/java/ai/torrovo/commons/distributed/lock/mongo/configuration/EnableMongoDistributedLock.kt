// Stand-in for the distributed lock library (com.github.alturkovic distributed-lock, MongoDB flavor), which no
// registry here serves for Spring Boot 3: the annotation that turns the locks on.
package ai.torrovo.commons.distributed.lock.mongo.configuration

import org.springframework.context.annotation.Import

/**
 * Makes the @MongoLocked methods of the beans take their locks, see MongoDistributedLockConfiguration.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
@Import(MongoDistributedLockConfiguration::class)
annotation class EnableMongoDistributedLock
