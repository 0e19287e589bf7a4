package ai.torrovo.pulsar.common

import ai.torrovo.pulsar.common.config.ImmutableConfig
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/** Objects kept for the life of the program, by id. */
class ObjectCache {
    private val beans = ConcurrentHashMap<String, Any>()

    fun getBean(id: String): Any? = beans[id]

    fun putBean(id: String, bean: Any) {
        beans[id] = bean
    }
}

/**
 * Builds costly objects once and shares them: every factory reads and writes the one [objectCache].
 * Objects are made per domain, the config's `bean.domain` ("general" by default).
 */
open class BeanFactory(val conf: ImmutableConfig) {
    val objectCache get() = OBJECT_CACHE

    fun getDomain(): String = conf.get("bean.domain", "general")

    /** The id of the class's object in this domain, with further [idents]. */
    fun cacheId(clazz: KClass<*>, vararg idents: String): String {
        return (listOf(clazz.java.name, getDomain()) + idents).joinToString(":")
    }

    inline fun <reified T> getBean(id: String): T? = objectCache.getBean(id) as? T

    fun putBean(id: String, bean: Any) = objectCache.putBean(id, bean)

    companion object {
        val OBJECT_CACHE = ObjectCache()
    }
}
