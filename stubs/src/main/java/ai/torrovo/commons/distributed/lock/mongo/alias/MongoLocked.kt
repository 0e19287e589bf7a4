// Stand-in for the distributed lock library (com.github.alturkovic distributed-lock, MongoDB flavor), which no
// registry here serves for Spring Boot 3: the lock annotation.
package ai.torrovo.commons.distributed.lock.mongo.alias

import ai.torrovo.commons.distributed.lock.Interval

/**
 * Runs the method while holding a lock in the MongoDB collection [storeId]. [expression] is a SpEL
 * expression over the method arguments (by name) and the bean (the root object); its value is the
 * lock key. The lock expires after [expiration] if it is not released. If another holder has the
 * lock, the method is not run and DistributedLockException is thrown.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class MongoLocked(val storeId: String, val expression: String, val expiration: Interval)
