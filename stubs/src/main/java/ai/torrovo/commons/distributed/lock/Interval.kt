// Stand-in for the distributed lock library (com.github.alturkovic distributed-lock, MongoDB flavor), which no
// registry here serves for Spring Boot 3: the interval annotation.
package ai.torrovo.commons.distributed.lock

import java.util.concurrent.TimeUnit

/**
 * A time interval: [value] (a whole number) in [unit].
 */
@Retention(AnnotationRetention.RUNTIME)
@Target()
annotation class Interval(val value: String, val unit: TimeUnit)
