/*
 * Tests the portal shell in a real activity. The cases are the theme toggle and the settings
 * choice, and tab and back navigation with a draft kept across tabs. The last case is the switch
 * from bottom bar to navigation rail at wider windows.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class ShellJobTest : JobTest() {
    /**
     * Matching the text together with the Tab role keeps headings or buttons with the same label
     * from matching.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    @Test fun themeToggleAndSettingsCardSwitchTheThemeAtOnceAndAfterARestart() {
        signIn()
        val first = launch()
        tap("આગળ વધો")
        press(hasContentDescription("ડાર્ક થીમ"))
        assertEquals("DARK", selectedTheme(themePreference(app)))
        compose.onNode(hasContentDescription("લાઇટ થીમ")).assertExists()
        // Closing and opening again checks that the dark choice was persisted: the reopened screen
        // offers the light toggle.
        first.close()
        open()
        press(hasContentDescription("લાઇટ થીમ"))
        assertEquals("LIGHT", selectedTheme(themePreference(app)))
        press(hasContentDescription("મારી પ્રોફાઇલ"))
        tap("સેટિંગ્સ")
        tap("ફોન મુજબ")
        assertEquals("SYSTEM", selectedTheme(themePreference(app)))
        // After the phone-setting choice the toggle offers the dark theme again.
        compose.onNode(hasContentDescription("ડાર્ક થીમ")).assertExists()
    }

    @Test fun tabsBellAvatarAndBackMoveThroughThePortalKeepingTheReadingDraft() {
        signIn()
        open()
        val home = tab("હોમ").getUnclippedBoundsInRoot()
        val events = tab("કાર્યક્રમ").getUnclippedBoundsInRoot()
        assertTrue("bottom bar below 600 dp", home.top == events.top && home.left < events.left)
        tab("કાર્યક્રમ").performClick()
        waitFor("વાર્ષિક રમતોત્સવ")
        tab("વાંચન").performClick()
        tap("અહેવાલ નોંધાવો")
        type("આ મહિને કયું પુસ્તક વાંચશો?", "રામાયણ")
        tab("પરિવાર").performClick()
        waitFor("બાળકો, વાલીઓ અને તેમની વિગતો")
        tab("વાંચન").performClick()
        // The pledge text typed before switching tabs is still there on return to reading.
        waitFor("રામાયણ")
        // The bell's description carries the unread count.
        press(hasContentDescription("સૂચનાઓ · 2 નવી"))
        waitFor("શાળાની સૂચનાઓ")
        Espresso.pressBack()
        // Back from notifications returns to the reading tab it was opened from.
        waitFor("વાંચનનો સમય")
        press(hasContentDescription("મારી પ્રોફાઇલ"))
        waitFor("વિગતો સુધારો")
        Espresso.pressBack()
        tab("હોમ").performClick()
        waitFor("રાજેશ")
    }

    @Config(qualifiers = "w800dp-h600dp")
    @Test fun wideWindowsGetTheNavigationRail() {
        signIn()
        open()
        val home = tab("હોમ").getUnclippedBoundsInRoot()
        val events = tab("કાર્યક્રમ").getUnclippedBoundsInRoot()
        // At 800 dp wide the tabs share a left edge and stack downward, unlike the bottom bar's
        // shared top.
        assertTrue("rail from 600 dp", home.left == events.left && home.top < events.top)
        tab("પરિવાર").performClick()
        waitFor("બાળકો, વાલીઓ અને તેમની વિગતો")
    }
}
