/*
 * Carries a field name, a dataset name and their supporting analysis.
 */
package ai.torrovo.scent.llm.response

data class NamingTask(
    var fieldName: String,
    var datasetName: String,
    var analysis: Analysis
)
