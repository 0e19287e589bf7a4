/*
 * Models an expert answer made of samples, a naming verdict, outlier findings and string metadata,
 * and converts it to and from JSON through Jackson's Kotlin module. Parsing goes through fromJson,
 * and fromJsonOrNull wraps that call so that any failure becomes null.
 */
package ai.torrovo.scent.llm.response

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

/**
 * None of the four properties has a default, so input JSON that lacks any of them fails to parse.
 */
data class DataExpertAnswerV3(
    var samples: List<String>,
    var namingTask: NamingTask,
    var outliersDetection: OutliersDetection,
    var metadata: Map<String, String>
) {
    /**
     * Builds a new mapper on each call and writes every property, nested objects included.
     */
    fun toJson(): String {
        return jacksonObjectMapper().writeValueAsString(this)
    }

    companion object {
        val EXAMPLE_RESOURCE = "ai/data-expert/answers/prompt.p1723201624.0.answer.json"
        /**
         * Each sample and outlier entry has the form: index, a colon, then the cell value.
         */
        val EXAMPLE = """{
  "samples" : [ "0:495", "1:286", "2:174", "3:372", "4:335", "5:374", "6:299", "7:419", "8:461", "9:211", "190:295", "191:2999", "192:372", "193:374", "194:272", "195:460", "196:411", "197:332", "198:436", "199:261" ],
  "namingTask" : {
    "fieldName" : "价格",
    "datasetName" : "鲜花价格数据集",
    "analysis" : {
      "formatAnalysis" : "所有样本均为数字，符合价格字段的格式要求。",
      "contentAnalysis" : "数据内容主要为鲜花的价格，与字段名称‘价格’相符。",
      "contextVerification" : "上下文信息支持该列为价格字段，如‘至少提前1天订购’等提示与价格相关。",
      "otherAnalysis" : "无其他特殊分析。"
    }
  },
  "outliersDetection" : {
    "outliers" : [ "138:爱是一杯浓郁的午后红茶", "182:卡罗拉红玫瑰365枝", "212:花语：爱是一杯浓郁的午后红茶", "218:三生三世", "219:草莓mojito/16枝玫瑰+桔梗款", "220:韩式系列/三生有幸", "222:缪斯女神", "223:韩式系列/情窦初开", "224:韩式鲜花/特别的你", "225:爱如氧气", "226:心中的白月光/19枝", "227:午后红茶/凡尔赛玫瑰16枝（加大款）", "228:团购款-温暖阳光/3束起订", "229:爱莎公主99枝", "230:深情告白", "231:浪漫缤纷", "232:秘密花园", "233:依靠" ],
    "analysis" : {
      "formatAnalysis" : "异常值中包含非数字内容，不符合价格字段的格式要求。",
      "contentAnalysis" : "异常值内容多为描述性文本或产品信息，与价格字段不符。",
      "contextVerification" : "上下文信息中，这些异常值未与价格直接相关，而是与产品描述或订购提示相关。",
      "otherAnalysis" : "无其他特殊分析。"
    }
  },
  "metadata": {"screen":1,"left":781,"top":995,"width":80,"height":18,"projectID":"p1724988735","clusterID":1,"prediction":1}
}"""

        fun fromJson(json: String): DataExpertAnswerV3 {
            return jacksonObjectMapper().readValue(json)
        }

        /**
         * Catches every Exception, so bad syntax and missing or mistyped fields all give null.
         */
        fun fromJsonOrNull(json: String): DataExpertAnswerV3? {
            return try {
                fromJson(json)
            } catch (e: Exception) {
                null
            }
        }
    }
}
