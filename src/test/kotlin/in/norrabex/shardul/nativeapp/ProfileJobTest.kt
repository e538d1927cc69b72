/*
 * Edits the father's own profile, the Gujarati name field and the blood group picked from a menu.
 * It then checks the saved pair in the stub's first guardian.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.school.SchoolServer

class ProfileJobTest : ParentFormsJobTest() {
    @Test fun profileJobSavesOwnDetailsWithTheBloodGroupMenu() {
        openPortal()
        compose.onNodeWithContentDescription("મારી પ્રોફાઇલ").performClick()
        waitFor("પિતા · 9876543210")
        tap("વિગતો સુધારો")
        type("નામ (ગુજરાતી)", "રાજેશભાઈ પટેલ")
        // Tapping B+ opens the menu and the next tap picks O-; the server check below shows the
        // choice was saved.
        tap("B+")
        tap("O-")
        tap("વિગતો સાચવો")
        // Waits for the save button to leave the screen, so the form has closed before the shown
        // name is read.
        gone("વિગતો સાચવો")
        waitFor("રાજેશભાઈ પટેલ")
        SchoolServer.withState { state ->
            val father = state.getJSONArray("guardians").getJSONObject(0)
            assertEquals("રાજેશભાઈ પટેલ O-", "${father.getString("nameGuj")} ${father.getString("bloodGroup")}")
        }
    }
}
