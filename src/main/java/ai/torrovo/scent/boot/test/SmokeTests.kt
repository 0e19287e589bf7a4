/*
 * Trivial check that the test runner starts and executes tests.
 */
package ai.torrovo.scent.boot.test

import kotlin.test.assertEquals

import org.junit.jupiter.api.Test

class SmokeTests {
    @Test
    fun smoke() = assertEquals(2, 2)
}
