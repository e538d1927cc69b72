/*
 * Unit tests for markConfirmedNoticesRead on a plain snapshot JSON, with a send callback per
 * notice and a persist callback after each mark. They pin the order send, then readAt, then
 * persist, and show what is rolled back when either callback throws.
 */
package `in`.norrabex.shardul.nativeapp

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NoticeReadRulesTest {
    /**
     * n1 has an explicit null readAt and n2 has none; both read back as empty through text and so
     * count as unread. n3 is already read, and n4 is never listed.
     */
    private fun snapshot() = JSONObject(
        """{"notices":{"data":[{"id":"n1","readAt":null},{"id":"n2"},{"id":"n3","readAt":"2025-01-01T00:00:00.000Z"},{"id":"n4"}]}}""",
    )
    private fun JSONObject.readAt(id: String) = getJSONObject("notices").rows("data").first { it.text("id") == id }.text("readAt")

    @Test
    fun onlyListedUnreadNoticesAreSentAndMarkedAfterTheServerAccepts() = runBlocking {
        val saved = snapshot()
        val sent = mutableListOf<String>()
        var persisted = 0
        // n3 is skipped as already read, so two sends and two persists follow for n1 and n2.
        val marked = markConfirmedNoticesRead(saved, listOf("n1", "n2", "n3"), { id ->
            assertEquals("readAt is set only after the send", "", saved.readAt(id))
            sent += id
        }) { persisted++ }
        assertTrue(marked)
        assertEquals(listOf("n1", "n2"), sent)
        assertEquals(2, persisted)
        // The mark is an ISO-8601 UTC timestamp with milliseconds, and both notices share the same
        // value.
        assertTrue(saved.readAt("n1").matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
        assertEquals(saved.readAt("n1"), saved.readAt("n2"))
        assertEquals("", saved.readAt("n4"))
        // With nothing unread left in the list, the call returns false and neither callback runs;
        // each would throw if called.
        assertFalse(markConfirmedNoticesRead(saved, listOf("n1", "n3", "missing"), { error("sent $it") }) { error("persisted") })
    }

    @Test
    fun aFailedSendLeavesThatNoticeUnreadAndStopsTheBatch() {
        val saved = snapshot()
        val failure = assertThrows(IOException::class.java) {
            runBlocking {
                // n1 is sent and marked before n2's send throws. The IOException propagates and n4
                // is never tried.
                markConfirmedNoticesRead(saved, listOf("n1", "n2", "n4"), { if (it == "n2") throw IOException("offline") }) {}
            }
        }
        assertEquals("offline", failure.message)
        assertTrue(saved.readAt("n1").isNotBlank())
        assertEquals("", saved.readAt("n2"))
        assertEquals("", saved.readAt("n4"))
    }

    @Test
    fun aFailedPersistRestoresUnreadOnlyForThatNotice() {
        val saved = snapshot()
        var persists = 0
        assertThrows(IllegalStateException::class.java) {
            runBlocking {
                // The second persist, for n2, fails: n2's readAt goes back to empty, while n1,
                // persisted first, stays read.
                markConfirmedNoticesRead(saved, listOf("n1", "n2"), {}) { if (++persists == 2) error("disk full") }
            }
        }
        assertTrue(saved.readAt("n1").isNotBlank())
        assertEquals("", saved.readAt("n2"))
    }
}
