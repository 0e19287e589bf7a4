/*
 * Small numeric helpers over Apache Commons Math vectors and plain arrays: a symmetric
 * pairwise-matrix filler, squared Euclidean distance, column means and column sample standard
 * deviations.
 */
@file:JvmName("MathsKt")

package ai.torrovo.scent.ml

import org.apache.commons.math3.linear.ArrayRealVector
import org.apache.commons.math3.linear.RealMatrix
import org.apache.commons.math3.linear.RealVector
import org.apache.commons.math3.util.FastMath
import smile.math.MathEx

/**
 * Calls computer once per pair with j >= i, including the diagonal, so 3 points cost 6 calls; the
 * matrix must be at least size by size.
 */
fun fillSymmetricalMatrix(points: List<RealVector>, matrix: RealMatrix, computer: (RealVector, RealVector) -> Double) {
  val size = points.size
  for (i in 0 until size) {
    for (j in 0 until size) {
      if (j >= i) {
        matrix.setEntry(i, j, computer(points[i], points[j]))
      }
    }
  }
  // Copies the upper triangle into the lower one, which assumes computer gives the same value
  // either way round.
  for (i in 0 until size) {
    for (j in 0 until size) {
      if (j < i) {
        val value: Double = matrix.getEntry(j, i)
        matrix.setEntry(i, j, value)
      }
    }
  }
}

fun squaredDistance(x: DoubleArray, y: DoubleArray): Double {
  if (x.size != y.size) {
    throw IllegalArgumentException("Input vector sizes are different.")
  } else {
    var sum = 0.0
    val len = x.size

    for (i in 0 until len) {
      val d = x[i] - y[i]
      sum += d * d
    }

    return sum
  }
}

/**
 * Adds each row into a copy of the first row, then scales the sum by 1/n in place; points[0] is
 * read, so at least one point is needed.
 */
fun colMeans(points: Array<DoubleArray>): DoubleArray {
    val x = points[0].clone()
    var i = 1
    val len = points.size

    while (i < len) {
        for (j in x.indices) {
            x[j] += points[i][j]
        }
        ++i
    }

    MathEx.scale(1.0 / points.size.toDouble(), x)
    return x
}

fun colMeans2(points: List<ArrayRealVector>): ArrayRealVector {
    val x = points[0].dataRef.clone()
    val len = points.size
    var i = 1

    while (i < len) {
        var j = 0
        val size = x.size

        while (j < size) {
            x[j] += points[i].dataRef[j]
            ++j
        }
        ++i
    }
    MathEx.scale(1.0 / points.size.toDouble(), x)
    return ArrayRealVector(x, false)
}

fun colSds(points: List<NodePoint>): ArrayRealVector {
    if (points.size < 2) {
        throw IllegalArgumentException("Array length is less than 2.")
    } else {
        val dim = points[0].dimension
        val sum = DoubleArray(dim)
        val sumsq = DoubleArray(dim)

        for (point in points) {
            val x = point.dataRef
            for (i in 0 until dim) {
                sum[i] += x[i]
                sumsq[i] += x[i] * x[i]
            }
        }

        for (i in 0 until dim) {
            // This is (sumsq - sum²/n)/(n-1), the sample variance, before the square root; values
            // 1, 2, 3 give (14 - 12)/2 = 1, so sd 1. The result overwrites sumsq.
            sumsq[i] = FastMath.sqrt(sumsq[i] / (points.size - 1).toDouble() - sum[i] / points.size.toDouble() * (sum[i] / (points.size - 1).toDouble()))
        }

        return ArrayRealVector(sumsq, false)
    }
}
