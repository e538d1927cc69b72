/*
 * Walks the home screen after sign-in through the nudge dialog, the shortcuts, the today and week
 * agendas and the child filter. It then restarts the activity to show the nudge is asked only once
 * per Kolkata day.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test
import stubs.school.SchoolServer

class HomeJobTest : JobTest() {
    @Test fun homeShowsTheDayAgendaPerChildShortcutsReadingUpdateAndTheNudgeOnceADay() {
        // The father's email is blanked in the stub before sign-in, and the details shortcut's
        // count of 1 below is checked against this state.
        SchoolServer.withState { it.getJSONArray("guardians").getJSONObject(0).put("email", "") }
        signIn()
        open()
        waitFor("નમસ્તે, રાજેશ પટેલ")
        waitFor("શાળાની સૂચના ફોન પર મેળવો?")
        press("પછી")
        waitFor("ટિફિન")
        waitFor("એપ અપડેટ ઉપલબ્ધ છે")
        waitFor("સાથે વાંચીએ")
        waitFor("QR હાજરી")
        waitFor("વિગતો ઉમેરો · 1 બાકી")
        // Today lists the class meeting going on now; the week adds Diya's own Wednesday meal.
        waitFor("વાલી-શિક્ષક બેઠક", substring = false)
        // Switching to the week view must add the meal that is not listed for today.
        press("આ અઠવાડિયે")
        waitFor("શીરો અને કેળું", substring = false)
        press("આરવ પટેલ")
        // Selecting the second child removes the first child's meal, while the shared class
        // meeting stays.
        until { compose.onAllNodesWithText("શીરો અને કેળું").fetchSemanticsNodes().isEmpty() }
        waitFor("વાલી-શિક્ષક બેઠક", substring = false)
        // A restart the same Kolkata day does not ask again.
        close()
        open()
        refreshed()
        // Checked only after refreshed, so the test cannot pass before the home screen has loaded.
        check(compose.onAllNodesWithText("શાળાની સૂચના ફોન પર મેળવો?").fetchSemanticsNodes().isEmpty())
    }
}
