package ai.torrovo.scent.analysis.diagnosis

/**
 * Holds all the output statistics from the basic kmeans clustering algorithm
 */
data class ClusterMetrics(
  var numCluster: Int = 0,
  var centers: List<IntArray> = listOf(),
  var sizes: List<Int> = listOf(),
  var totalSS: Int = 0,
  var withinSS: List<Int> = listOf(),
  var totalWithinSS: Int = 0,
  var betweenSS: List<Int> = listOf(),
)
