/*
 * Exercises the guardian contacts screen: searching, filtering by role and class, and exporting a
 * vCard file in either language through the system's save-file request. Robolectric shadows
 * capture that request.
 */
package `in`.norrabex.shardul.nativeapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ContactsJobTest : ParentFormsJobTest() {
    private fun openContacts() {
        openPortal()
        compose.onNodeWithText("પરિવાર").performClick()
        tap("વાલી સંપર્કો")
        waitFor("5 વાલીઓ")
    }

    @Test fun contactsJobSearchesWithGujaratiDigitsAndFiltersByRoleAndClass() {
        openContacts()
        // Gujarati digits must match the ASCII digits 9727 in a stored number, narrowing five
        // guardians to one.
        type("નામ, બાળક, વર્ગ અથવા નંબર", "૯૭૨૭")
        waitFor("1 / 5 વાલીઓ")
        waitFor("કિરણ દેસાઈ")
        compose.onAllNodesWithText("સુરેશ શાહ").assertCountEquals(0)
        tap("ફિલ્ટર રીસેટ")
        // Each filter narrows the count: the role chip leaves 3 of 5, and the class chip then
        // leaves 2.
        compose.onAllNodesWithText("માતા")[0].performClick()
        waitFor("3 / 5 વાલીઓ")
        compose.onAllNodesWithText("ધોરણ 1 બ")[0].performClick()
        waitFor("2 / 5 વાલીઓ")
        waitFor("મીના પટેલ")
        compose.onAllNodesWithText("નીતા શાહ").assertCountEquals(0)
    }

    @Test fun contactsJobExportsTheVcardFileInGujaratiAndEnglish() {
        openContacts()
        for ((choice, file, card) in listOf(
            Triple("ગુજરાતી", "school-contacts.vcf", "FN:સુરેશ શાહ"),
            Triple("English", "school-contacts-en.vcf", "FN:Suresh Shah"),
        )) {
            press(choice)
            press("સંપર્ક ફાઇલ સાચવો")
            // The save button starts an activity for result, and its title extra must name the
            // file for the chosen language.
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(file, request.intent.getStringExtra(Intent.EXTRA_TITLE))
            val chosen = Uri.parse("content://documents/$file")
            val saved = ByteArrayOutputStream()
            shadowOf(app.contentResolver).registerOutputStream(chosen, saved)
            // Returning RESULT_OK with the registered URI makes the app write into the captured
            // stream. The test polls the stream until bytes arrive, then checks it for the card's
            // FN line.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(chosen))
            until { saved.size() > 0 }
            assertTrue(saved.toString("UTF-8").contains(card))
        }
    }
}
