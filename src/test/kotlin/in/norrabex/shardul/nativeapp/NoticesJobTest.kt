/*
 * Opens the notices screen against the stub. In the first test the shown notice is marked read on
 * the server and then in the stored snapshot, and its image loads. In the second a withdrawn
 * notice makes the read fail, and it stays unread.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.ui.test.onAllNodesWithContentDescription
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.school.SchoolServer

class NoticesJobTest : JobTest() {
    private fun storedReadAt(id: String): String = runBlocking {
        // A new repository reads what the last one stored, as after a restart.
        ParentRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // !! fails the test if no snapshot was stored. The notice is looked up by id in the
        // snapshot's notices data.
        ParentRepository.get(app).cached()!!.getJSONObject("notices").rows("data").first { it.text("id") == id }.text("readAt")
    }

    @Test fun theShownNoticeIsMarkedReadOnTheServerThenStoredAndItsImageLoads() {
        signIn()
        open()
        press("શાળાની સૂચનાઓ")
        waitFor("દિવાળી વેકેશનની જાહેરાત")
        // Polls until the stub records a read time for the shown notice.
        until { SchoolServer.readAt("n-holiday") != null }
        waitFor("1 નવી સૂચના")
        until { compose.onAllNodesWithContentDescription("સૂચનાનું ચિત્ર").fetchSemanticsNodes().isNotEmpty() }
        close()
        assert(storedReadAt("n-holiday").isNotBlank())
        // A notice that was not shown keeps an empty readAt in storage.
        assertEquals("", storedReadAt("n-fees"))
    }

    @Test fun aRefusedReadShowsItsErrorBesideThatNoticeAndKeepsItUnread() {
        signIn()
        open()
        refreshed()
        // The school withdraws the notice while the parent has the portal open.
        SchoolServer.withState { it.getJSONArray("notices").remove(0) }
        press("શાળાની સૂચનાઓ")
        waitFor("વાંચ્યાની નોંધ થઈ નથી")
        waitFor("વાંચ્યું નોંધાયું હોવાની પુષ્ટિ મળી નથી")
        // The refused notice still counts as new, so the count stays at two.
        waitFor("2 નવી સૂચના")
        close()
        // After the refusal nothing was stored as read for that notice.
        assertEquals("", storedReadAt("n-holiday"))
    }
}
