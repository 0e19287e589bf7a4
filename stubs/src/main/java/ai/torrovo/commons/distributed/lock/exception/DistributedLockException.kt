// Stand-in for the distributed lock library (com.github.alturkovic distributed-lock, MongoDB flavor), which no
// registry here serves for Spring Boot 3: the exception thrown when a lock is not acquired.
package ai.torrovo.commons.distributed.lock.exception

class DistributedLockException(message: String) : RuntimeException(message)
