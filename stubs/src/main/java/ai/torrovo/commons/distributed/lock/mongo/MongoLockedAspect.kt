// Stand-in for the distributed lock library (com.github.alturkovic distributed-lock, MongoDB flavor), which no
// registry here serves for Spring Boot 3: the aspect that holds the lock around a @MongoLocked method.
package ai.torrovo.commons.distributed.lock.mongo

import ai.torrovo.commons.distributed.lock.Interval
import ai.torrovo.commons.distributed.lock.exception.DistributedLockException
import ai.torrovo.commons.distributed.lock.mongo.alias.MongoLocked
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.reflect.MethodSignature
import org.springframework.aop.support.AopUtils
import org.springframework.context.expression.MethodBasedEvaluationContext
import org.springframework.core.DefaultParameterNameDiscoverer
import org.springframework.core.annotation.AnnotationUtils
import org.springframework.expression.spel.standard.SpelExpressionParser
import java.time.Duration

@Aspect
class MongoLockedAspect(private val lock: MongoLock) {
    private val parser = SpelExpressionParser()
    private val parameterNames = DefaultParameterNameDiscoverer()

    @Around("@annotation(ai.torrovo.commons.distributed.lock.mongo.alias.MongoLocked)")
    fun around(joinPoint: ProceedingJoinPoint): Any? {
        val target = joinPoint.target
        val method = AopUtils.getMostSpecificMethod((joinPoint.signature as MethodSignature).method, target.javaClass)
        val locked = AnnotationUtils.findAnnotation(method, MongoLocked::class.java)
            ?: return joinPoint.proceed()

        val context = MethodBasedEvaluationContext(target, method, joinPoint.args, parameterNames)
        val key = parser.parseExpression(locked.expression).getValue(context, String::class.java)
            ?: throw DistributedLockException("Lock expression gives no key: ${locked.expression}")

        val token = lock.acquire(locked.storeId, key, toDuration(locked.expiration))
            ?: throw DistributedLockException("Unable to acquire lock with expression: ${locked.expression}")
        try {
            return joinPoint.proceed()
        } finally {
            lock.release(locked.storeId, key, token)
        }
    }

    /**
     * This stub only trims the interval value and reads it as a whole number, so a property
     * placeholder fails to parse here, unlike the library, which resolves placeholders in the
     * value first.
     */
    private fun toDuration(interval: Interval): Duration = Duration.ofMillis(interval.unit.toMillis(interval.value.trim().toLong()))
}
