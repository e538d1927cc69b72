/*
 * Covers the offline paths. A cached snapshot is shown offline and refreshed when the activity
 * returns to the foreground. An expired session clears local data, and a snapshot at the maximum
 * age is not shown.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.school.SchoolServer

class OfflineJobTest : JobTest() {
    @Test fun cachedSnapshotShowsOfflineAndComingBackToTheForegroundRefreshes() {
        signIn()
        // Marks today's nudge as answered so no dialog covers the offline screen.
        NotificationNudge.shown(app)
        online(false)
        val scenario = launch()
        tap("આગળ વધો")
        waitFor("ઓફલાઇન છો. ઉપલબ્ધ સાચવેલ માહિતી જ બતાવાઈ રહી છે.")
        waitFor("ઑફલાઇન · સાચવેલી માહિતી")
        // The badge is counted from the cached snapshot: two unread.
        compose.onNodeWithContentDescription("સૂચનાઓ · 2 નવી").assertExists()
        lateinit var model: ParentViewModel
        scenario.onActivity { model = ViewModelProvider(it)[ParentViewModel::class.java] }
        // Waits until the failed start-up refresh has finished, so the notice added below can only
        // arrive with a later refresh.
        until { !model.state.value.busy }
        // The new notice has a far-future publish time and no reads, so the next successful
        // refresh must raise the unread count to three.
        SchoolServer.withState { it.getJSONArray("notices").put(JSONObject().put("id", "n-new").put("title", "નવી સૂચના")
            .put("body", "વિગત").put("publishedAt", "2099-01-01T00:00:00.000Z").put("readBy", JSONObject())) }

        online(true)
        // Stepping down to CREATED and back to RESUMED replays the return to the foreground; with
        // the network back, this must refresh.
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        waitFor("છેલ્લે સમન્વય")
        until { compose.onAllNodes(hasText("ઓફલાઇન છો", substring = true)).fetchSemanticsNodes().isEmpty() }
        // assertExists throws until the badge shows three, and runCatching turns that into a poll
        // condition.
        until { runCatching { compose.onNodeWithContentDescription("સૂચનાઓ · 3 નવી").assertExists() }.isSuccess }
    }

    @Test fun anExpiredSessionWipesTheCacheAndAsksToSignInAgain() {
        signIn()
        // The session stored by signIn is expired first, so the first refresh after open is
        // rejected.
        SchoolServer.expireSessions()
        open()
        waitFor("ફરી પ્રવેશ કરો. તમારી સ્થાનિક વિગતો સાફ કરવામાં આવી છે.")
        waitFor("વર્ઝન 0.13.16")
        // The private store must no longer hold a snapshot object.
        assertNull(PrivateStore(app).read().optJSONObject("snapshot"))
    }

    @Test fun aSnapshotSevenDaysOldIsNotShownOffline() {
        signIn()
        // savedAt is moved back by exactly OfflinePolicy.MAX_AGE_MS, an age the usable window
        // already rejects.
        PrivateStore(app).apply { write(read().put("savedAt", System.currentTimeMillis() - OfflinePolicy.MAX_AGE_MS)) }
        // The repository is rebuilt so it reads the backdated store.
        ParentRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        online(false)
        open()
        waitFor("વર્ઝન 0.13.16")
        // No node may contain the seeded father's first name, so nothing from the snapshot is
        // rendered.
        assertEquals(0, compose.onAllNodes(hasText("રાજેશ", substring = true)).fetchSemanticsNodes().size)
        assertNull(runBlocking { ParentRepository.get(app).cached() })
    }
}
