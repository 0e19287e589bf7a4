/*
 * JUnit tests that run news-page SQL functions through the inherited execute helper, one statement
 * per test, against a base-class URL or an inline portal URL.
 */
package ai.torrovo.scent.ql.h2

import org.junit.jupiter.api.Test

class TestNewsFunctions : TestBase() {

    @Test
    fun testLoadAndGetFeatures() {
        execute("SELECT * FROM LOAD_AND_GET_FEATURES('$newsIndexUrl');")
    }

    @Test
    fun testLoadAndSelect() {
        val url = "http://gxt.jl.gov.cn/xxgk/zcwj/"
        // Here the row's value is read as doc, and the trailing * adds every column
        // news_load_and_extract returns after the extracted ones. This string is not passed
        // through trimIndent.
        val sql = """
            select
                dom_first_text(doc, '#main .news_tit_ly') as title,
                dom_first_text(doc, '#main .newsly_ly') as publish_time,
                dom_first_text(doc, '#tex') as content,
                dom_all_imgs(doc, '#tex') as content_imgs,
                dom_uri(doc) as URI,
                *
            from
                news_load_and_extract('$url')
            """

        execute(sql)
    }

    @Test
    fun testHarvestArticles() {
        val portalUrl = "http://www.pbc.gov.cn/zhengcehuobisi/125207/125217/125925/index.html"
        // The -i and -ii options ride inside the same quoted argument as the portal URL.
        val sql = "SELECT * FROM HARVEST_ARTICLES('$portalUrl -i 1s -ii 1000d')"
        execute(sql)
    }
}
