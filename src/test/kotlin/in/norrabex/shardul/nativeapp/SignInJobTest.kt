package `in`.norrabex.shardul.nativeapp

import android.content.Intent
import android.content.pm.PackageInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.school.SchoolServer

class SignInJobTest : JobTest() {
    private val send = hasText("WhatsApp થી પ્રવેશ કરો") and hasClickAction()

    private fun press(matcher: SemanticsMatcher) {
        until { compose.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(matcher).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Waits for [text] while the screen polls every 3 s of the compose clock. */
    private fun polled(text: String) = until {
        compose.mainClock.advanceTimeBy(500)
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Types the number and asks for a code; returns the code the boxes show. */
    private fun start(mobile: String): String {
        compose.onNode(hasSetTextAction() and hasText("વ્હોટ્સએપ મોબાઈલ")).performTextReplacement(mobile)
        press(send)
        val boxes = hasContentDescription("તમારો કોડ", substring = true)
        until { compose.onAllNodes(boxes).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(boxes).fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.ContentDescription][0].takeLast(6)
    }

    @Test fun whatsappSignInOpensTheChosenWhatsappAndBringsTheFamilyHome() {
        listOf("com.whatsapp", "com.whatsapp.w4b").forEach {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it })
        }
        open()
        val code = start("9876543210")
        press(hasText("WhatsApp Business માં ખોલો") and hasClickAction())
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("com.whatsapp.w4b", sent.`package`)
        assertTrue(sent.dataString!!.startsWith("https://wa.me/") && sent.data!!.getQueryParameter("text")!!.endsWith(code))
        assertEquals("APPROVED", SchoolServer.whatsappMessage("919876543210", sent.data!!.getQueryParameter("text")!!))
        polled("ઉદાહરણ પરિવારમાં આપનું સ્વાગત છે!")
        waitFor("રાજેશ")
        assertEquals(listOf("g-father"), SchoolServer.sessions())
    }

    @Test fun whatsappRefusalsEachShowTheirOwnMessage() {
        open()
        compose.onNode(hasSetTextAction() and hasText("વ્હોટ્સએપ મોબાઈલ")).performTextReplacement("59876543")
        compose.onNode(send).assertIsNotEnabled()
        start("9123456789")
        assertEquals("NOT_REGISTERED", SchoolServer.approveWhatsapp("9123456789"))
        polled("આ નંબર (9123456789) શાળામાં અભિભાવક તરીકે નોંધાયેલ નથી.")
        start("9876501234")
        assertEquals("REGISTERED_AS_MOTHER", SchoolServer.approveWhatsapp("9876501234"))
        polled("આ નંબર માતા તરીકે નોંધાયેલ છે")
        compose.onNode(hasText("માતા") and hasClickAction()).assertIsSelected()
        start("9876501234")
        press(hasText("નવો નંબર વાપરો") and hasClickAction())
        until { compose.onAllNodes(send and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodes(hasContentDescription("તમારો કોડ", substring = true)).fetchSemanticsNodes().isEmpty())
    }
}
