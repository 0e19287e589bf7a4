package ai.torrovo.scent.feature

import ai.torrovo.pulsar.common.BeanFactory
import ai.torrovo.pulsar.common.config.ImmutableConfig
import kotlin.reflect.KClass

/**
 * Makes block features once per configuration and class: a feature class has a constructor
 * `(ImmutableConfig, vararg Phase)`.
 * */
class FeatureBeanFactory(conf: ImmutableConfig) : BeanFactory(conf) {
    fun <T : BlockFeature> load(clazz: KClass<T>, vararg phases: BlockFeature.Phase): T {
        val cacheId = cacheId(clazz, *phases.map { it.name }.toTypedArray())
        @Suppress("UNCHECKED_CAST")
        (objectCache.getBean(cacheId) as? T)?.let { return it }

        val ctor = clazz.constructors.first { it.parameters.size == 2 }
        val feature = ctor.call(conf, phases)
        putBean(cacheId, feature)
        return feature
    }
}
