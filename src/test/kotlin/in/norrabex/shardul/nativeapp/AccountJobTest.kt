/*
 * Drives the parent app through its account flows against SchoolServer. The flows are activation
 * from an invitation link, the choice offered when an invitation arrives mid-session, changing the
 * password and logging out. Each test checks the screen and also the server's stored password,
 * sessions or devices, along with the repository's cached snapshot.
 */
package `in`.norrabex.shardul.nativeapp

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.school.SchoolServer

class AccountJobTest : JobTest() {
    /**
     * Long enough for the 12-character minimum, and typed into both new-password fields.
     */
    private val fresh = "Navo-Pass-2025!"

    /** The signed-out portal, once the work before it has finished. */
    private fun signedOut() = ready(hasText("વપરાશકર્તા નામ અને પાસવર્ડથી પ્રવેશ") and hasClickAction())

    /**
     * A null current password skips that field, since the invitation form has none.
     */
    private fun passwords(current: String?) {
        current?.let { type("હાલનો પાસવર્ડ", it) }
        type("નવો પાસવર્ડ", fresh)
        type("નવો પાસવર્ડ ફરી લખો", fresh)
    }

    private fun openPasswordRoute() {
        signIn()
        open()
        press(hasContentDescription("મારી પ્રોફાઇલ"))
        press("પાસવર્ડ બદલો")
    }

    private fun cached() = runBlocking { ParentRepository.get(app).cached() }

    private fun invitation() = Intent(Intent.ACTION_VIEW, Uri.parse(SchoolServer.invitationLink()))

    @Test fun invitationLinkActivatesTheAccountAndAsksForSignIn() {
        launch(invitation())
        waitFor("ખાતું ચાલુ કરો")
        val token = SchoolServer.invitationLink().substringAfter('#')
        // The invitation screen arrives with the link's fragment already filled into the link
        // field.
        compose.onNode(hasSetTextAction() and hasText("આમંત્રણ લિંક")).assert(hasText(token))
        passwords(null)
        press("પાસવર્ડ બનાવી ખાતું ચાલુ કરો")
        waitFor("પાસવર્ડ સાચવાયો. નવા પાસવર્ડથી પ્રવેશ કરો.")
        signedOut()
        assertEquals(fresh, SchoolServer.password("g-mother"))
    }

    @Test fun wrongInvitationLinksShowTheFieldErrorOrTheServersRefusal() {
        open()
        tap("આમંત્રણ / પાસવર્ડ ભૂલી ગયા?")
        // This fragment is short and uppercase, so the form refuses it locally and keeps the
        // submit button disabled without asking the server.
        type("આમંત્રણ લિંક", "https://portal.school.example/parent/setup#ABC")
        passwords(null)
        waitFor("શાળાની માન્ય આમંત્રણ લિંક દાખલ કરો.")
        compose.onNode(hasText("પાસવર્ડ બનાવી ખાતું ચાલુ કરો") and hasClickAction()).assertIsNotEnabled()
        // Sixty-four lowercase hex characters pass the local check, so only the server's refusal
        // stops activation, and no password gets stored.
        type("આમંત્રણ લિંક", "https://portal.school.example/parent/setup#" + "ab".repeat(32))
        passwords(null)
        press("પાસવર્ડ બનાવી ખાતું ચાલુ કરો")
        waitFor("આ આમંત્રણ લિંક માન્ય નથી અથવા વપરાઈ ગઈ છે.")
        assertNull(SchoolServer.password("g-mother"))
    }

    @Test fun invitationWhileSignedInAsksToSignOutOrStay() {
        signIn()
        // The first choice keeps the session: the home screen returns and the cache survives.
        // Closing this scenario lets the second launch ask again.
        launch(invitation()).also {
            tap("native.sw.7700f88b")
            waitFor("રાજેશ")
            assertTrue(compose.onAllNodes(hasText("native.sw.3612c0b7")).fetchSemanticsNodes().isEmpty())
            assertNotNull(cached())
        }.close()
        // The other choice signs out, leaving no server session and no cache, and then opens the
        // activation screen.
        launch(invitation())
        press("native.sw.a9df3103")
        waitFor("ખાતું ચાલુ કરો")
        assertNull(cached())
        assertEquals(emptyList<String>(), SchoolServer.sessions())
    }

    @Test fun changingThePasswordWipesTheSessionAndAsksForTheNewOne() {
        openPasswordRoute()
        passwords("Udaharan-Pass-2025")
        press("પાસવર્ડ સાચવો")
        waitFor("પાસવર્ડ સાચવાયો. નવા પાસવર્ડથી પ્રવેશ કરો.")
        signedOut()
        assertEquals(fresh, SchoolServer.password("g-father"))
        assertNull(cached())
    }

    @Test fun aWrongCurrentPasswordShowsTheServersMessage() {
        openPasswordRoute()
        passwords("Khotu-Pass-2025")
        press("પાસવર્ડ સાચવો")
        waitFor("હાલનો પાસવર્ડ સાચો નથી.")
        assertEquals("Udaharan-Pass-2025", SchoolServer.password("g-father"))
        assertNotNull(cached())
    }

    @Test fun logOutAsksFirstThenDisablesPushSignsOutAndWipes() {
        signIn()
        // Registers one push device, so the log-out path can be seen removing it.
        runBlocking { ParentRepository.get(app).configurePush(true) }
        assertEquals(1, SchoolServer.devices().length())
        open()
        press(hasContentDescription("મારી પ્રોફાઇલ"))
        press("લોગ આઉટ")
        waitFor("લોગ આઉટ?")
        // The cache still exists while the dialog is open, so the first press only asks.
        assertNotNull(cached())
        // The dialog's confirm button shares its label with the profile entry, so the ancestor
        // filter picks the one inside the dialog.
        compose.onNode(hasText("લોગ આઉટ") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        signedOut()
        assertTrue("POST /api/auth/signout" in SchoolServer.requests())
        assertEquals(emptyList<String>(), SchoolServer.sessions())
        assertEquals(0, SchoolServer.devices().length())
        assertNull(cached())
    }
}
