/*
 * JUnit tests that each build one SQL string and hand it to the execute helper from TestBase. The
 * SQL calls page-loading and DOM-reading functions on a URL taken from the base class or written
 * inline. The class keeps no state of its own, and the tests need no set order. Two tests are
 * switched off with @Disabled, so their SQL stays only as text.
 */
package ai.torrovo.scent.ql.h2

import org.junit.jupiter.api.Disabled
import org.junit.jupiter.api.Test

class TestCases : TestBase() {

    @Test
    fun load() {
        // The URL sits inside single quotes in the SQL literal, so it must hold no single quote or
        // the statement will not parse.
        execute("CALL DOM_LOAD('$productIndexUrl')")
    }

    @Test
    fun testShowHarvestOptions() {
        execute("CALL HARVEST_OPTIONS()")
    }

    @Test
    fun testLoadAndGetFeatures() {
        execute("SELECT * FROM LOAD_AND_GET_FEATURES('$productDetailUrl');")
    }

    @Test
    fun testLoadFromAmazon() {
        val url = "https://www.amazon.com/Bosch-SGX68U55UC-Integrated-Dishwasher-Compliant/product-reviews/B017Y5SEYW/ref=cm_cr_dp_d_show_all_btm?ie=UTF8&reviewerType=all_reviews"

        // The second argument of load_and_select is a CSS selector. Every column is read from the
        // dom value of each row. A selector with a comma is a CSS selector list, so either form of
        // the markup fills the field.
        val sql = """
            select
                dom_base_uri(dom) as `url`,
                dom_first_href(dom, 'a.review-title-content, a[data-hook=review-title]') as `reviews_url`,
                dom_first_href(dom, 'a[data-hook=format-strip]') as `sku_asin`,
                dom_attr(dom, 'id') as `comment_id`,
                dom_first_text(dom, '.review-date, span[data-hook=review-date]') as `comment_time`,
                dom_first_text(dom, 'a.a-profile[href~=profile] .a-profile-name') as `comment_name`,
                dom_first_text(dom, 'a.review-title-content, a[data-hook=review-title]') as `comment_title`,
                dom_first_href(dom, 'a.a-profile[href~=profile]') as `comment_name_url`,
                dom_first_text(dom, '.review-text-content, span[data-hook=review-body]') as `content`,
                dom_first_text(dom, 'a[title~=out of], i[data-hook=review-star-rating]') as `score`,
                dom_first_text(dom, '.review-comments .cr-vote .cr-vote-text, span[data-hook=helpful-vote-statement]') as `helpfulnum`,
                dom_first_text(dom, 'a[data-hook=format-strip]') as `sku`
            from load_and_select('$url', '#cm_cr-review_list > div[data-hook=review]');
        """.trimIndent()

        execute(sql)
    }

    @Disabled("LOAD_AND_GET_ANCHOR_GROUPS not found")
    @Test
    fun testLoadAndGetAnchorGroups() {
        val sql = "SELECT * FROM LOAD_AND_GET_ANCHOR_GROUPS('$productIndexUrl')"
        execute(sql)
    }

    @Disabled("LOAD_OUT_PAGES is deprecated")
    @Test
    fun testSqlVariables() {
        // The SET lines bind the session variables @LINK and @OUT_LINK_STRICT_CSS that the later
        // SELECT reads, so they must run before it. The WHERE clause keeps only rows whose DOM_CH
        // value is above 100.
        val sql = """
            SET @LINK='$productIndexUrl';
            SET @OUT_LINK_STRICT_CSS='*:expr(img>0 && width>200 && height>200 && sibling>30)';

            -- Show page features to see where are the useful links
            -- SELECT * FROM LOAD_AND_GET_FEATURES(@LINK, @OUT_LINK_STRICT_CSS) LIMIT 100;

            SELECT
              DOM_FIRST_TEXT(DOM, '.brand') AS TITLE,
              DOM_FIRST_TEXT(DOM, '.pbox_price') AS PRICE,
              DOM_BASE_URI(DOM) AS URI,
              IN_BOX_FIRST_IMG(DOM, '405x405') AS MAIN_IMAGE,
              DOM_FIRST_TEXT(DOM, '#wrap_con') AS PARAMETERS_TEXT,
              DOM_CH(DOM) AS NCHAR,
              DOM_IMG(DOM) AS NIMG
            FROM LOAD_OUT_PAGES(@LINK, @OUT_LINK_STRICT_CSS, 1, 100)
            WHERE DOM_CH(DOM) > 100;
        """.trimIndent()

        execute(sql)
    }
}
