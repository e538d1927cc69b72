/*
 * Drives event replies and feedback through the UI and reads back what SchoolServer stored. Two
 * tests change the server between steps to show that a save based on an older revision is refused.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.school.SchoolServer

class EventsJobTest : JobTest() {
    private fun openEvent(title: String) {
        open()
        refreshed()
        press("કાર્યક્રમ")
        press(title)
    }

    @Test fun rsvpSavesYesWithMembersAndAnswersThenChangesToNo() {
        signIn()
        openEvent("વાર્ષિક રમતોત્સવ")
        waitFor("શાળાનું મેદાન")
        waitFor("દોડ, લાંબો કૂદકો")
        waitFor(", 6:00 PM") // the reply deadline
        // The event picture loads separately, so its node is polled rather than waited for by
        // text.
        until { compose.onAllNodesWithContentDescription("કાર્યક્રમનું ચિત્ર").fetchSemanticsNodes().isNotEmpty() }
        press("આરવ પટેલ")
        press("મધ્યમ")
        // The number field is found by its placeholder, which shows the allowed range.
        type("0–100000", "2")
        press("જવાબ સાચવો")
        until { SchoolServer.response("ev-sports") != null }
        val yes = SchoolServer.response("ev-sports")!!
        // The saved reply holds the chosen child under a C: key, the chosen option as text and the
        // typed count as an integer.
        assertEquals("YES", yes.getString("answer"))
        assertEquals("[\"C:c-aarav\"]", yes.getJSONArray("members").toString())
        assertEquals("મધ્યમ", yes.getJSONObject("answers").getString("tshirt"))
        assertEquals(2, yes.getJSONObject("answers").getInt("adults"))
        waitFor("તમે જવાબ આપ્યો છે: હા")
        // The saved answer closes the form and offers "જવાબ બદલો" (enabled once the refresh is done).
        refreshed()
        press("જવાબ બદલો")
        press("ના")
        press("બદલેલો જવાબ સાચવો")
        until { SchoolServer.response("ev-sports")!!.getString("answer") == "NO" }
        val no = SchoolServer.response("ev-sports")!!
        // Switching to no empties both the member list and the answers.
        assertEquals(0, no.getJSONArray("members").length())
        assertEquals(0, no.getJSONObject("answers").length())
        waitFor("તમે જવાબ આપ્યો છે: ના")
    }

    @Test fun aStaleRevisionGetsFamilyResponseChangedWithTheReloadedAnswer() {
        signIn()
        openEvent("વાર્ષિક રમતોત્સવ")
        // Another guardian answers first, so this page's revision is stale by the time it saves.
        SchoolServer.respondAs("g-mother", JSONObject("""{"activityId":"ev-sports","answer":"NO","answers":{},"members":[]}"""))
        press("કદાચ")
        press("નાની")
        type("0–100000", "1")
        press("જવાબ સાચવો")
        // The refusal shows a conflict notice with the other guardian's answer, and the server
        // keeps that guardian's reply.
        waitFor("પરિવારનો જવાબ બીજા અભિભાવકે બદલ્યો છે")
        waitFor("મીના પટેલ (માતા) જવાબ આપ્યો છે: ના")
        waitFor("પરિવારનો જવાબ બદલાયો છે. નવી માહિતી લઈને ફરી શરૂ કરો.")
        assertEquals("g-mother", SchoolServer.response("ev-sports")!!.getString("guardianId"))
    }

    @Test fun cancelledAndClosedEventsShowTheirNoticesAndAPastEventTakesFeedback() {
        signIn()
        openEvent("ધોરણ 5 પ્રવાસ")
        waitFor("આ કાર્યક્રમ રદ થયો છે")
        // A cancelled event shows no reply question.
        check(compose.onAllNodesWithText("તમે આવશો?").fetchSemanticsNodes().isEmpty())
        press("કાર્યક્રમ")
        press("વિજ્ઞાન પ્રદર્શન")
        // Past its deadline, the event still shows the earlier yes and opens the feedback form.
        waitFor("જવાબ આપવાની સમયમર્યાદા પૂરી થઈ ગઈ છે")
        waitFor("તમે જવાબ આપ્યો છે: હા")
        waitFor("પ્રદર્શન વિશે આપનો પ્રતિભાવ આપો")
        type("1–5", "4")
        press("નમૂનાઓ")
        press("પ્રતિભાવ સાચવો")
        until { SchoolServer.feedback("ev-science") != null }
        val answers = SchoolServer.feedback("ev-science")!!.getJSONObject("answers")
        assertEquals(4, answers.getInt("rating"))
        // The liked choice is saved as an array of option labels, and the rating as an integer.
        assertEquals("[\"નમૂનાઓ\"]", answers.getJSONArray("liked").toString())
        waitFor("તમારો પ્રતિભાવ સાચવેલો છે.")
        // The family's own save is not taken for a change made elsewhere: the form stays open.
        refreshed()
        check(compose.onAllNodesWithText("પ્રતિભાવ બદલાયો છે", substring = true).fetchSemanticsNodes().isEmpty())
        // The guardian's other phone saves between this start and the next save: the draft locks.
        SchoolServer.withState { state ->
            val events = state.getJSONArray("activities")
            (0 until events.length()).map(events::getJSONObject).first { it.getString("id") == "ev-science" }
                .getJSONObject("feedback").getJSONObject("g-father").put("updatedAt", "2026-12-01T00:00:00.000Z")
        }
        // Moving the server's updatedAt for this guardian makes the form's captured revision
        // stale. The second save is refused, and the stored rating stays at 4.
        type("1–5", "5")
        press("પ્રતિભાવ સાચવો")
        waitFor("પ્રતિભાવ બદલાયો છે. નવી માહિતી લઈને ફરી શરૂ કરો.")
        assertEquals(4, SchoolServer.feedback("ev-science")!!.getJSONObject("answers").getInt("rating"))
    }
}
