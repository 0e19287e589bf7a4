/*
 * Builds on ScentBootTest with a web environment on a random port, so web tests get the same Scent
 * context plus a running server.
 */
package ai.torrovo.scent.boot.test

import java.lang.annotation.Inherited

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlin.annotation.Target

import org.springframework.boot.test.context.SpringBootTest

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
@Inherited

@ScentBootTest
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
annotation class ScentWebTest
