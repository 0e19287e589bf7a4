/*
 * Converts an answer's JSON to and from this Kotlin data class with Jackson's Kotlin module; the
 * JSON holds sample strings, a naming task with a field name and its analysis, and a
 * string-to-string metadata map, and fromJsonOrNull wraps fromJson for callers that want null
 * instead of an exception.
 */
package ai.torrovo.scent.llm.response

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

data class DataExpertAnswerV4(
    var samples: List<String>,
    var namingTask: NamingTaskV4,
    var metadata: Map<String, String>,
) {
    companion object {

        val EXAMPLE_RESOURCE = "ai/data-expert/answers/prompt.p1723201624.0.answer.json"

        /**
         * Sample JSON in the shape fromJson reads; trimIndent strips the shared leading
         * indentation.
         */
        val EXAMPLE = """
            {
              "samples" : [ "0:495", "1:286", "2:174", "3:372", "4:335", "5:374", "6:299", "7:419", "8:461", "9:211", "190:295", "191:2999", "192:372", "193:374", "194:272", "195:460", "196:411", "197:332", "198:436", "199:261" ],
              "namingTask" : {
                "fieldName" : "价格",
                "analysis" : {
                  "formatAnalysis" : "所有样本均为数字，符合价格字段的格式要求。",
                  "contentAnalysis" : "数据内容主要为鲜花的价格，与字段名称‘价格’相符。",
                  "contextVerification" : "上下文信息支持该列为价格字段，如‘至少提前1天订购’等提示与价格相关。",
                  "otherAnalysis" : "无其他特殊分析。"
                }
              },
              "metadata": {"screen":1,"left":781,"top":995,"width":80,"height":18,"projectID":"p1724988735","clusterID":1,"prediction":1}
            }""".trimIndent()

        /**
         * Builds a fresh Kotlin-aware mapper on each call; readValue takes its target type from
         * the declared return type.
         */
        fun fromJson(json: String): DataExpertAnswerV4 = jacksonObjectMapper().readValue(json)

        fun fromJsonOrNull(json: String): DataExpertAnswerV4? = try {
            fromJson(json)
        } catch (e: Exception) {
            null
        }
    }

    fun toJson(): String = jacksonObjectMapper().writeValueAsString(this)
}
