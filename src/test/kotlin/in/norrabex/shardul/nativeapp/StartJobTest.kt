package `in`.norrabex.shardul.nativeapp

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.school.SchoolServer

class StartJobTest : JobTest() {
    private fun noIntro() = assertTrue(compose.onAllNodesWithText("આગળ વધો", substring = true).fetchSemanticsNodes().isEmpty())

    @Test fun launcherStartShowsTheIntroThenTheSignedOutPortal() {
        launch()
        waitFor("આગળ વધો / Skip")
        compose.onNode(hasContentDescription("શાળાનો પરિચય")).assertExists()
        tap("આગળ વધો")
        waitFor("અભિભાવક પ્રવેશ")
        waitFor("WhatsApp થી પ્રવેશ કરો")
        waitFor("વપરાશકર્તા નામ અને પાસવર્ડથી પ્રવેશ")
        tap("વર્ઝન 0.13.16")
        waitFor("હાલનું વર્ઝન 0.13.16 · build 48")
    }

    @Test fun anInvitationOrANoticeRequestSkipsTheIntro() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(SchoolServer.invitationLink()))).also {
            waitFor("ખાતું ચાલુ કરો")
            noIntro()
        }.close()
        signIn()
        launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("open_notices", true))
        waitFor("શાળાની સૂચનાઓ")
        noIntro()
    }
}
