/*
 * Carries a proposed field name with its analysis, without a dataset name.
 */
package ai.torrovo.scent.llm.response

data class NamingTaskV4(
    var fieldName: String,
    var analysis: Analysis
)
