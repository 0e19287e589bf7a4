package ai.torrovo.pulsar.ql.h2

import ai.torrovo.pulsar.ql.common.annotation.UDFGroup
import ai.torrovo.pulsar.ql.common.annotation.UDFunction
import org.h2.engine.Session
import org.slf4j.LoggerFactory
import java.lang.reflect.Modifier
import kotlin.reflect.KClass

/**
 * Registers the functions of [UDFGroup] objects in H2: each public static [UDFunction] method becomes the
 * alias NAMESPACE_METHOD_NAME (snake case, upper case), and also METHOD_NAME if it has a shortcut.
 */
object UDFRegistry {
    private val logger = LoggerFactory.getLogger(UDFRegistry::class.java)

    data class Alias(
        val name: String,
        val className: String,
        val methodName: String,
        val deterministic: Boolean,
        val description: String
    ) {
        val createSQL: String
            get() = "CREATE ALIAS IF NOT EXISTS $name" + (if (deterministic) " DETERMINISTIC" else "") +
                    " FOR \"$className.$methodName\""
    }

    /**
     * The aliases of the functions in [udfClass], which must be annotated with [UDFGroup]. Overloads of one
     * method share its aliases.
     */
    fun aliasesOf(udfClass: KClass<*>): List<Alias> {
        val group = requireNotNull(udfClass.java.getAnnotation(UDFGroup::class.java)) { "Not a UDF group: $udfClass" }
        val namespace = group.namespace.trim()
        return udfClass.java.methods
            .filter { Modifier.isStatic(it.modifiers) && it.isAnnotationPresent(UDFunction::class.java) }
            .distinctBy { it.name }
            .sortedBy { it.name }
            .flatMap { method ->
                val udf = method.getAnnotation(UDFunction::class.java)
                val name = toSnakeCase(method.name)
                val names = listOfNotNull(
                    if (namespace.isEmpty()) name else "${namespace.uppercase()}_$name",
                    name.takeIf { udf.hasShortcut && namespace.isNotEmpty() }
                )
                names.map { Alias(it, udfClass.java.name, method.name, udf.deterministic, udf.description) }
            }
    }

    /**
     * "harvestNthTable" gives "HARVEST_NTH_TABLE".
     */
    fun toSnakeCase(name: String): String {
        return name.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").uppercase()
    }

    /**
     * Creates the aliases of [udfClass] in the database of [session], with their descriptions as comments.
     */
    fun register(session: Session, udfClass: KClass<*>) {
        aliasesOf(udfClass).forEach { alias ->
            execute(session, alias.createSQL)
            if (alias.description.isNotBlank()) {
                execute(session, "COMMENT ON ALIAS ${alias.name} IS '${alias.description.replace("'", "''")}'")
            }
        }
        logger.debug("UDFs of {} are registered in session {}", udfClass.simpleName, session)
    }

    private fun execute(session: Session, sql: String) {
        session.prepareCommand(sql, Int.MAX_VALUE).executeUpdate(null)
    }
}
