/*
 * Checks the URL helpers on fixed strings. It covers origins, the top private domain, splitting an
 * url from its trailing load arguments, and the standard and internal url checks. It also checks
 * that a Hyperlink and a PlainUrl with the same url are equal, while only the link reads a label
 * and a deadline from its arguments.
 */
package ai.torrovo.pulsar.common.urls

import ai.torrovo.pulsar.common.DateTimes
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class URLUtilsTest {
    @Test
    fun originAndTopPrivateDomain() {
        assertEquals("https://shop.example.co.uk", URLUtils.getOrigin("https://shop.example.co.uk/a/b?c=d"))
        assertEquals("http://127.0.0.1:8182", URLUtils.getOrigin("http://127.0.0.1:8182/x"))

        assertEquals("example.co.uk", URLUtils.getTopPrivateDomainOrNull("https://a.shop.example.co.uk/x"))
        // An IP address gets no top private domain, and neither does text that does not parse as
        // an url; both are expected to give null.
        assertNull(URLUtils.getTopPrivateDomainOrNull("http://127.0.0.1:8182/x"))
        assertNull(URLUtils.getTopPrivateDomainOrNull("not a url"))
    }

    @Test
    fun splitArgsAndStandardUrls() {
        // The outer blanks are trimmed and the run of spaces between the url and its arguments is
        // dropped, leaving the url and the rest as one string.
        assertEquals("http://a.com/x" to "-i 1d -label seed", URLUtils.splitUrlArgs(" http://a.com/x  -i 1d -label seed "))
        assertEquals("http://a.com/x" to "", URLUtils.splitUrlArgs("http://a.com/x"))

        assertTrue(URLUtils.isStandard("https://a.com/x?y=1"))
        assertFalse(URLUtils.isStandard("ftp://a.com/x"))
        // A space inside the path is enough to make the url non-standard.
        assertFalse(URLUtils.isStandard("http://a.com/x y"))
        assertFalse(URLUtils.isStandard(null))

        assertTrue(URLUtils.isInternal("http://internal.pulsar.torrovo.ai/42"))
        assertFalse(URLUtils.isInternal("http://a.com/42"))
    }

    @Test
    fun labelAndDeadlineComeFromArgsAndUrlsAreEqualByUrl() {
        val link = Hyperlink("http://a.com/x", args = "-label seed -deadline 2030-01-01T00:00:00Z")
        assertEquals("seed", link.label)
        assertEquals(Instant.parse("2030-01-01T00:00:00Z"), link.deadline)

        val plain = PlainUrl("http://a.com/x")
        // With no arguments the label is empty and the deadline falls back to DateTimes.doomsday.
        assertEquals("", plain.label)
        assertEquals(DateTimes.doomsday, plain.deadline)
        // Equality and hashing go by the url alone, so the set holds one element although the
        // label and deadline differ.
        assertEquals<UrlAware>(link, plain)
        assertEquals(1, hashSetOf<UrlAware>(link, plain).size)
    }
}
