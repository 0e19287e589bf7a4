/*
 * Lets Commons Math vectors use index brackets and an emptiness test.
 */
package ai.torrovo.pulsar.common.math.vectors

import org.apache.commons.math3.linear.RealVector

operator fun RealVector.get(index: Int): Double = getEntry(index)

operator fun RealVector.set(index: Int, value: Double) = setEntry(index, value)

fun RealVector.isEmpty(): Boolean = dimension == 0
