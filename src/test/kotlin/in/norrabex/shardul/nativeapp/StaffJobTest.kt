/*
 * Tests StaffWorkspaceActivity, the WebView host that the portal starts for school staff. Each
 * test reads the Intent the portal sent, launches the activity with it, and finds the WebView by
 * walking the view tree. It then checks the loaded URL and the school.example cookie jar.
 * Credential login starts with no session, the parent handoff carries one, and closing wipes it.
 */
package `in`.norrabex.shardul.nativeapp

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.school.SchoolServer

class StaffJobTest : JobTest() {
    private fun View.webView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).webView() } }

    /** Starts the workspace as the portal asked and waits for its WebView. */
    private fun workspace(intent: Intent): Pair<ActivityScenario<StaffWorkspaceActivity>, WebView> {
        val scenario = ActivityScenario.launch<StaffWorkspaceActivity>(intent)
        var web: WebView? = null
        // The WebView may be added after launch, so the view tree is searched again on each try
        // until it appears.
        until { scenario.onActivity { web = it.window.decorView.webView() }; web != null }
        return scenario to web!!
    }

    private fun cookie() = CookieManager.getInstance().getCookie("https://school.example")

    @Test fun managementLoginOpensTheSchoolLoginWithoutAParentCookie() {
        // A leftover session cookie must not reach the staff login page.
        CookieManager.getInstance().setCookie("https://school.example", "${SchoolServer.SESSION_COOKIE}=left-over")
        open()
        press(hasText("વપરાશકર્તા નામ અને પાસવર્ડથી પ્રવેશ") and hasClickAction())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("CREDENTIAL_LOGIN", intent.getStringExtra("workspace_mode"))
        val (scenario, web) = workspace(intent)
        waitFor("શાળા ટીમ પ્રવેશ")
        assertEquals("https://school.example/login", shadowOf(web).lastLoadedUrl)
        assertNull(cookie())
        // Cookies are cleared but still accepted, so the login page can set its own.
        assertTrue(CookieManager.getInstance().acceptCookie())
        scenario.close()
    }

    @Test fun staffHandoffHandsTheSessionToTheWorkspaceAndClosingAsksThenWipesIt() {
        signIn()
        open()
        press(hasText("પરિવાર") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
        press(hasText("શાળાનું કાર્યસ્થળ", substring = true) and hasClickAction())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("PARENT_HANDOFF", intent.getStringExtra("workspace_mode"))
        val (scenario, web) = workspace(intent)
        waitFor("કાર્યક્રમ સમિતિ · સંપાદક")
        assertEquals("https://school.example/staff/events", shadowOf(web).lastLoadedUrl)
        // The handed-off session is a 64-character lowercase hex value under the stub's cookie
        // name.
        assertTrue(cookie().orEmpty().matches(Regex("${SchoolServer.SESSION_COOKIE}=[0-9a-f]{64}")))
        press(hasContentDescription("બંધ કરો"))
        waitFor("સાચવ્યા વગરના ફેરફારો ગુમાઈ શકે છે.")
        // The first close only asks; the activity keeps running until the confirm button is
        // pressed.
        scenario.onActivity { assertFalse(it.isFinishing) }
        press(hasText("बंध करो") and hasClickAction())
        scenario.onActivity { assertTrue(it.isFinishing) }
        scenario.close()
        // Idling the main looper lets teardown posted during close run before the WebView and
        // cookies are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(web).wasDestroyCalled() && shadowOf(web).wasClearCacheCalled())
        assertNull(cookie())
        assertFalse(CookieManager.getInstance().acceptCookie())
    }

    @Test fun handoffWithoutAccessOrWithAnEndedSessionShowsTheCodesError() {
        signIn()
        val handoff = Intent(app, StaffWorkspaceActivity::class.java).putExtra("workspace_mode", "PARENT_HANDOFF")
        // Removing g-father's staff access makes the handoff fail with the no-permission message.
        SchoolServer.withState { it.getJSONObject("staffAccess").remove("g-father") }
        // use closes each scenario, so the second launch starts fresh once sessions have expired.
        ActivityScenario.launch<StaffWorkspaceActivity>(handoff).use { waitFor("આ જવાબદારી માટે હાલ પરવાનગી ઉપલબ્ધ નથી.") }
        SchoolServer.expireSessions()
        ActivityScenario.launch<StaffWorkspaceActivity>(handoff).use { waitFor("તમારો પ્રવેશ સમાપ્ત થયો છે. પાછા જઈ ફરી પ્રવેશ કરો.") }
    }
}
