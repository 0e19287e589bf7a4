/*
 * Lets H2 load class names under this class's own package through this class's class loader.
 */
package ai.torrovo.scent.ql.h2

import org.h2.util.Utils

class ClassFactory : Utils.ClassFactory {
    override fun match(name: String): Boolean {
        return name.startsWith(javaClass.`package`.name)
    }

    override fun loadClass(name: String): Class<*> {
        return javaClass.classLoader.loadClass(name)
    }
}
