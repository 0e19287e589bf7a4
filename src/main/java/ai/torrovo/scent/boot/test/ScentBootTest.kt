/*
 * Bundles the Spring test setup for Scent into one class-level annotation: the context starts
 * through ScentTestContextInitializer and loads the beans from app-context.xml, the scanned
 * autoconfigure package, ScentContextConfiguration and Mongo repositories from the persist
 * package, all under the test profile.
 */
package ai.torrovo.scent.boot.test

import ai.torrovo.scent.boot.autoconfigure.AutoConfigureScent
import ai.torrovo.scent.boot.autoconfigure.ScentContextConfiguration

import java.lang.annotation.Inherited

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlin.annotation.Target

import org.springframework.boot.test.autoconfigure.data.mongo.AutoConfigureDataMongo
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Import
import org.springframework.context.annotation.ImportResource
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories
import org.springframework.test.context.ActiveProfiles
import org.springframework.test.context.ContextConfiguration

/**
 * Runtime retention lets the Spring test framework find these meta-annotations by reflection, and
 * Inherited passes them on to subclasses of an annotated test class.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
@Inherited

@ContextConfiguration(initializers = [ScentTestContextInitializer::class])
@ImportResource("classpath:config/app/app-beans/app-context.xml")
@SpringBootTest
@ComponentScan("ai.torrovo.scent.boot.autoconfigure")
@Import(ScentContextConfiguration::class)
@EnableMongoRepositories("ai.torrovo.scent.boot.autoconfigure.persist")
@AutoConfigureDataMongo

@AutoConfigureScent
@ActiveProfiles("test")
annotation class ScentBootTest
