package ai.torrovo.scent.boot.autoconfigure

import org.springframework.context.annotation.Import
import java.lang.annotation.Inherited

/**
 * Brings the scent components into a (test) application context: the scent context configuration, which makes the
 * scent SQL context over the application context before the components that use it.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
@Inherited
@Import(ScentContextConfiguration::class)
annotation class AutoConfigureScent
