package ai.torrovo.scent.entities

import ai.torrovo.pulsar.common.ScoreVector
import ai.torrovo.pulsar.ql.common.ResultSets
import com.fasterxml.jackson.annotation.JsonIgnore
import org.h2.tools.SimpleResultSet
import org.h2.value.DataType
import org.h2.value.Value
import org.springframework.data.annotation.Id
import java.lang.reflect.Field
import java.sql.Types
import java.time.Duration
import kotlin.reflect.full.primaryConstructor

/**
 * The metrics of a group of NodeCluster instances which runs with the same parameters:
 * sqrA, sd, ni, ep
 *
 * The metrics of a NodeCluster instance consist of two types:
 * 1. metrics which depends on NodeExample, for example, nd is {@link NodeExample#size}
 * 2. metrics which depends on NodeCluster, for example, distort
 * */
data class NodeClusterGroupMetrics (
        var taskName: String = "",
        /** x of the bounding rectangle */
        var x: Int = 0,
        /** y of the bounding rectangle */
        var y: Int = 0,
        /** width of the bounding rectangle */
        var w: Int = 0,
        /** height of the bounding rectangle */
        var h: Int = 0,
        /** the side length of a square */
        var sqrA: Int = 0,
        /** the number of seeds */
        var sd: Int = 0,
        /** number of data points / total node count */
        var nd: Int = 0,
        /** number of lonely data points / lonely node count */
        var nly: Int = 0,
        /** number of all iterations in the process */
        var ni: Int = 0,
        /** total epoch */
        var ep: Int = 0,
        /** run time */
        var time: Duration = Duration.ZERO,
        /** distortion */
        var distort: Double = 0.0,
        /** micro recall */
        var microR: Double = 0.0,
        /** micro precision */
        var microP: Double = 0.0,
        /** micro F1 */
        var microF1: Double = 0.0,
        /** Score of this instance */
        var score: String = ScoreVector.ZERO.toString(),
        /** The number of clusters */
        var nf: Int = 0,
        /** The number of non-lonely clusters */
        var nff: Int = 0,
        /** The ratio of non-lonely node count to the total node count */
        var ffr: Double = 0.0,
        var nc: Int = 0,
        /** vectors of the node */
        var nv: Int = 0,
        /** count of non-lonely node vectors */
        var nfv: Int = 0,
        /** The ratio of non-lonely vectors */
        var fvr: Double = 0.0,
        @JsonIgnore
        val m: String = ""
) {
    /**
     * Declared outside the primary constructor, so it is left out of equals, hashCode, copy and
     * the result set columns.
     */
    @Id
    var id: String? = null

    /** The primary properties of this instance by name, evaluated on every access */
    private val asMap get() = declaredFields.associate { Pair(it.name, it.get(this)) }

    /**
     * Duration prints as ISO-8601, so the "PT" prefix is dropped, e.g. PT1.5S shows as 1.5S.
     */
    override fun toString(): String {
        val pattern = "%-2s%-8s-%5d nodes(%3d seeds) are grouped into %3d clusters in %8s after %1d epochs, distortion: %6.2f microR: %.4f microP: %.4f microF1: %.4f nf: %3d nc: %3d nv: %3d nff: %4d ffr: %.4f score: %s"
        return String.format(pattern, m, taskName, nd, sd, nf, time.toString().removePrefix("PT"),
                ep, distort, microR, microP, microF1, nf, nc, nv, nff, ffr, score)
    }

    companion object {
        @Transient
        @JsonIgnore
        val primaryProperties = NodeClusterGroupMetrics::class.primaryConstructor!!.parameters.map { it.name }
        @Transient
        @JsonIgnore
        val EMPTY = NodeClusterGroupMetrics()

        /**
         * Keeps only the backing fields of constructor parameters, so id and companion fields are
         * excluded. Column order and row value order both come from this list, so they line up.
         */
        val declaredFields: List<Field>
            get() = NodeClusterGroupMetrics::class.java.declaredFields.filter { primaryProperties.contains(it.name) }

        fun toResultSet(metrics: List<NodeClusterGroupMetrics>): SimpleResultSet {
            val rs = ResultSets.newSimpleResultSet()

            // With no metrics, the result set has no columns at all.
            if (metrics.isEmpty()) {
                return rs
            }

            declaredFields.forEach {
                if (it.type.kotlin == Double::class) {
                    // Double columns get precision 6 and scale 4.
                    rs.addColumn(it.name, Types.DOUBLE, 6, 4)
                } else {
                    // Every non-Double field, including Int and Duration ones, becomes a string
                    // column.
                    rs.addColumn(it.name, DataType.convertTypeToSQLType(Value.STRING), 0, 0)
                }
            }

            // Every value is passed as its string form, Doubles too. time gets the same "PT"
            // stripping as toString.
            metrics.forEach { nodeClusterCase ->
                nodeClusterCase.asMap.map { it.key to it.value.toString() }
                        .map { kv -> if (kv.first == "time") kv.second.removePrefix("PT") else kv.second }
                        .let { rs.addRow(*it.toTypedArray()) }
            }
            return rs
        }
    }
}
