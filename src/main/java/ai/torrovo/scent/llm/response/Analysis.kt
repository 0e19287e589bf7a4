/*
 * Holds four free-text analysis parts: format, content, context check and other.
 */
package ai.torrovo.scent.llm.response

data class Analysis(
    var formatAnalysis: String,
    var contentAnalysis: String,
    var contextVerification: String,
    var otherAnalysis: String,
)
