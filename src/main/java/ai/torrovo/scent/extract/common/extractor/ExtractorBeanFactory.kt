/*
 * Creates and caches ConfiguredExtractor instances, one per class, under a cache id built from the
 * class and "EXTRACT". Both load overloads return a cached bean if there is one; otherwise they
 * build the extractor by reflection, choosing arguments by constructor parameter count, and store
 * it. The one-argument overload derives a single resource path from the class name and the domain.
 */
package ai.torrovo.scent.extract.common.extractor

import ai.torrovo.pulsar.common.BeanFactory
import ai.torrovo.pulsar.common.Strings
import ai.torrovo.pulsar.common.config.ImmutableConfig
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.reflect.KClass

@Deprecated("Use ML and X-SQL system instead")
class ExtractorBeanFactory(conf: ImmutableConfig): BeanFactory(conf) {

    inline fun <reified T: ConfiguredExtractor<*>> load(clazz: KClass<T>): T {
        val resources = arrayOf(getResourcePath(clazz).toString())

        var cacheId = cacheId(clazz, "EXTRACT")
        getBean<T>(cacheId)?.let { return it }

        // A two-parameter constructor such as ConfiguredRegexExtractor's (conf, vararg) gets the
        // array as its vararg argument; the result of the first constructor listed is the one
        // kept.
        val extractor = clazz.constructors.map { ctor ->
            when (ctor.parameters.size) {
                1 -> ctor.call(conf)
                2 -> ctor.call(conf, resources)
                else -> throw RuntimeException("Failed to load class $clazz")
            }
        }.first()

        putBean(cacheId, extractor)

        return extractor
    }

    inline fun <reified T: ConfiguredExtractor<*>> load(clazz: KClass<T>, vararg resources: String): T {
        // The id does not include the resources, so a later load with different resources gets the
        // first cached instance.
        var cacheId = cacheId(clazz, "EXTRACT")
        getBean<T>(cacheId)?.let { return it }

        val extractor = clazz.constructors.map { ctor ->
            when (ctor.parameters.size) {
                1 -> ctor.call(conf)
                2 -> ctor.call(conf, resources)
                else -> throw RuntimeException("Failed to load class $clazz")
            }
        }.first()

        putBean(cacheId, extractor)

        return extractor
    }

    /**
     * Builds the relative path feature/extract/<domain>/<name>.xml, with the domain taken from
     * getDomain.
     */
    fun getResourcePath(clazz: KClass<*>): Path = Paths.get("feature", "extract", getDomain(), getResourceName(clazz) + ".xml")

    /**
     * Drops a trailing Extractor from the simple name before csslize; a null result becomes an
     * empty name.
     */
    fun getResourceName(clazz: KClass<*>) = Strings.csslize(clazz.java.simpleName.removeSuffix("Extractor"))?:""
}
