/*
 * Tests WhatsApp sign-in against the stub school server. The flow runs from asking for a code to
 * opening WhatsApp with it, then the server's approval and the status polling that follows. The
 * screen polls on the compose clock, so waits advance that clock, while the challenge's expiry
 * runs on real time.
 */
package `in`.norrabex.shardul.nativeapp

import android.content.Intent
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.school.SchoolServer

class SignInJobTest : JobTest() {
    private val send = hasText("WhatsApp થી પ્રવેશ કરો") and hasClickAction()

    private fun mobile(number: String) = type("વ્હોટ્સએપ મોબાઈલ", number)

    /** Waits for [text] while the screen polls every 3 s of the compose clock. */
    private fun polled(text: String) = until {
        // Each check moves the compose clock half a second, so a 3 s poll comes due about every
        // sixth check.
        compose.mainClock.advanceTimeBy(500)
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun statusCalls() = SchoolServer.requests().count { it == "POST /api/parent-access/whatsapp/status" }

    /** Types the number and asks for a code; returns the code the boxes show. */
    private fun start(number: String): String {
        mobile(number)
        press(send)
        val boxes = hasContentDescription("તમારો કોડ", substring = true)
        until { compose.onAllNodes(boxes).fetchSemanticsNodes().isNotEmpty() }
        // The last six characters of the code boxes' description are the code itself.
        return compose.onNode(boxes).fetchSemanticsNode().config[SemanticsProperties.ContentDescription][0].takeLast(6)
    }

    @Test fun whatsappSignInOpensTheChosenWhatsappAndBringsTheFamilyHome() {
        listOf("com.whatsapp", "com.whatsapp.w4b").forEach {
            // With both packages installed the screen offers a choice, and the test picks the
            // Business app.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it })
        }
        open()
        val code = start("9876543210")
        press(hasText("WhatsApp Business માં ખોલો") and hasClickAction())
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("com.whatsapp.w4b", sent.`package`)
        assertTrue(sent.dataString!!.startsWith("https://wa.me/") && sent.data!!.getQueryParameter("text")!!.endsWith(code))
        // The stub takes the message as sent from the number with 91 in front and approves it; the
        // screen learns this only on its next poll.
        assertEquals("APPROVED", SchoolServer.whatsappMessage("919876543210", sent.data!!.getQueryParameter("text")!!))
        polled("ઉદાહરણ પરિવારમાં આપનું સ્વાગત છે!")
        waitFor("રાજેશ")
        // Exactly one session, for g-father, exists after sign-in.
        assertEquals(listOf("g-father"), SchoolServer.sessions())
    }

    @Test fun whatsappRefusalsEachShowTheirOwnMessage() {
        open()
        mobile("59876543")
        // An eight-digit number keeps sending disabled.
        compose.onNode(send).assertIsNotEnabled()
        start("9123456789")
        SchoolServer.approveWhatsapp("9123456789")
        polled("આ નંબર (9123456789) શાળામાં અભિભાવક તરીકે નોંધાયેલ નથી.")
        start("9876501234")
        SchoolServer.approveWhatsapp("9876501234")
        polled("આ નંબર માતા તરીકે નોંધાયેલ છે")
        // The refusal preselects the role the number is registered under.
        compose.onNode(hasText("માતા") and hasClickAction()).assertIsSelected()
        val asked = statusCalls()
        val code = start("9876501234")
        until { statusCalls() == asked + 1 } // the first poll; the next waits 3 s of the compose clock
        press(hasText("નવો નંબર વાપરો") and hasClickAction())
        ready(send)
        assertTrue(compose.onAllNodes(hasContentDescription("તમારો કોડ", substring = true)).fetchSemanticsNodes().isEmpty())
        // Leaving the code still lets one more status call through. After that call the stub gives
        // no verdict for the abandoned code.
        until { statusCalls() == asked + 2 }
        assertNull(SchoolServer.whatsappMessage("9876501234", "શાળા પ્રવેશ કોડ $code"))
        // A code that is never sent expires.
        SchoolServer.withState { it.getJSONObject("school").put("whatsappChallengeSeconds", 1) }
        start("9876543210")
        // Thread.sleep is needed because the one-second challenge lifetime runs in real time on
        // the server, not on the compose clock.
        Thread.sleep(1_100)
        polled("સમય પૂરો થયો. ફરી કોડ મેળવો.")
    }
}
