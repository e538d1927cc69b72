/*
 * Opens settings from the profile avatar and checks each link. Plain screens must return to the
 * settings heading on back. The two workspace links start StaffWorkspaceActivity with a
 * workspace_mode extra, and log-out first asks for confirmation.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsJobTest : ParentFormsJobTest() {
    private fun openSettings() {
        openPortal()
        compose.onNodeWithContentDescription("મારી પ્રોફાઇલ").performClick()
        tap("સેટિંગ્સ")
        waitFor("ખાતું અને એપ")
    }

    @Test fun settingsJobLinksOpenTheirScreensTheWorkspacesAndLogOut() {
        openSettings()
        for ((link, shows) in listOf(
            "પાસવર્ડ બદલો" to "નવો પાસવર્ડ",
            "ફોન પર સૂચના" to "શાળાની નવી સૂચના ફોન પર મેળવો",
            "એપ અપડેટ" to "હાલનું વર્ઝન 0.13.16 · build 48",
            "વાલી સંપર્કો" to "નામ, બાળક, વર્ગ અથવા નંબર",
        )) {
            tap(link)
            waitFor(shows)
            // Returning after every link means the next link is always tapped from the settings
            // list.
            compose.onNodeWithContentDescription("પાછા જાઓ").performClick()
            waitFor("ખાતું અને એપ")
        }
        for ((link, mode) in listOf("શાળાનું કાર્યસ્થળ" to "PARENT_HANDOFF", "શાળા ટીમ પ્રવેશ" to "CREDENTIAL_LOGIN")) {
            tap(link)
            val started = shadowOf(activity).nextStartedActivity
            // Only the last segment of the class name and the mode extra are compared.
            assertEquals("StaffWorkspaceActivity $mode", "${started.component?.shortClassName?.substringAfterLast('.')} ${started.getStringExtra("workspace_mode")}")
        }
        tap("આ ઉપકરણમાંથી લોગ આઉટ")
        waitFor("લોગ આઉટ?")
    }

    @Test fun eligibilityJobShowsTheSnapshotsEligibilitySection() {
        openSettings()
        tap("પાત્રતા")
        waitFor("શાળા બસ સેવા")
        waitFor("ગણિત ઓલિમ્પિયાડ")
    }
}
