/*
 * Pins how directory search normalises digits, case, spacing and punctuation, and how it combines
 * query tokens.
 */
package `in`.norrabex.shardul.nativeapp

import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DirectorySearchRulesTest {
    private val row = JSONObject(
        """{"name":"રમેશ પટેલ","nameEnglish":"Ramesh Patel","mobile":"+91 98765-43210",
           "children":[{"name":"આરવ","nameEnglish":"Aarav","className":"Std ૩ (A)","branch":"Main"}]}""",
    )

    @Test
    fun gujaratiAndFormattedDigitsMatchEitherWay() {
        // Gujarati digits become 98765, which the mobile number contains, while 98766 does not.
        // The query std3a matches the class name once case, the Gujarati digit and punctuation are
        // normalised.
        assertTrue(matchesDirectory(row, "૯૮૭૬૫"))
        assertTrue(matchesDirectory(row, "(987) 65-4321"))
        assertTrue(matchesDirectory(row, "std3a"))
        assertFalse(matchesDirectory(row, "૯૮૭૬૬"))
    }

    @Test
    fun everyTokenMustMatchSomeParentOrChildField() {
        // Extra whitespace and case are ignored, and an empty query matches every row.
        assertTrue(matchesDirectory(row, "  aarav   PATEL "))
        assertTrue(matchesDirectory(row, "રમેશ main"))
        assertFalse(matchesDirectory(row, "aarav shah"))
        assertTrue(matchesDirectory(row, ""))
    }
}
