/*
 * Drives the family screen of the signed-in portal end to end against the school server stub. One
 * test edits a child's address twice and then a guardian's workplace, and reads the results from
 * the stub's state. The other serves a picked image, runs the photo crop-and-rotate flow and reads
 * back the stored photo's size. Both tests start from openFamily. That helper builds on
 * ParentFormsJobTest.openPortal and blocks until the family screen heading is shown.
 */
package `in`.norrabex.shardul.nativeapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.school.SchoolServer

class FamilyJobTest : ParentFormsJobTest() {
    private fun openFamily() {
        openPortal()
        // Clicked with no waitFor first: openPortal's last tap already waited for idle.
        // onNodeWithText fails if the label is missing or matches more than one node.
        compose.onNodeWithText("પરિવાર").performClick()
        waitFor("કઈ વિગતો બાકી છે?")
    }

    @Test fun familyJobEditsAChildAndAGuardian() {
        openFamily()
        // The address bullet must be listed before the edit, so the gone check below proves the
        // save removed it rather than that it was never there.
        waitFor("• સરનામું")
        tap("પૂર્ણ કરો · દિયા પટેલ")
        type("સરનામું", "14, સ્ટેશન રોડ, આણંદ")
        press("વિગતો સાચવો")
        waitFor("કઈ વિગતો બાકી છે?")
        gone("• સરનામું")
        // A second edit of the same child goes out with the child's new revision.
        tap("પૂર્ણ કરો · દિયા પટેલ")
        type("સરનામું", "15, સ્ટેશન રોડ, આણંદ")
        press("વિગતો સાચવો")
        waitFor("કઈ વિગતો બાકી છે?")
        // press counts only enabled clickable nodes carrying this label, in semantics order, so
        // index 3 is the fourth such button. Its form's save lands in guardians index 1, as the
        // assertion below shows.
        press("વિગતો સુધારો", 3)
        waitFor("માતાની વિગતો")
        type("કાર્યસ્થળ", "શ્રી વિદ્યાલય, આણંદ")
        press("વિગતો સાચવો")
        waitFor("કઈ વિગતો બાકી છે?")
        // Reads the stub's stored state directly, so the checks cover what the server accepted and
        // not just what the screen shows.
        SchoolServer.withState { state ->
            assertEquals("15, સ્ટેશન રોડ, આણંદ", state.getJSONArray("children").getJSONObject(1).getString("address"))
            assertEquals("શ્રી વિદ્યાલય, આણંદ", state.getJSONArray("guardians").getJSONObject(1).getString("workplace"))
        }
    }

    @Test fun familyJobPostsAPickedCroppedRotatedPhotoAs512PixelJpeg() {
        val picked = Uri.parse("content://media/picked/1")
        // Robolectric's legacy graphics keep sizes but not the pixels of a rotated bitmap, so only the size is checked.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(900, 600, BufferedImage.TYPE_INT_RGB), "jpeg", it) }.toByteArray()
        shadowOf(app.contentResolver).registerInputStream(picked, jpeg.inputStream())
        openFamily()
        tap("પૂર્ણ કરો · દિયા પટેલ")
        press("ફોટો બદલો")
        // The photo button starts an activity for result. The test takes that request and answers
        // it with RESULT_OK and the picked URI, as a picker would.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitFor("ફોટો ગોઠવો")
        tap("ફોટો ફેરવો")
        tap("ફોટો સાચવો")
        waitFor("ફોટો સાચવાયો.")
        press("પાછા જાઓ")
        // Back on the missing-details list the address bullet is still shown while the photo
        // bullet is gone, so saving the photo cleared only its own item.
        waitFor("• સરનામું")
        gone("• ફોટો")
        // !! fails the test if the stub stored no photo under the child's key.
        val saved = ImageIO.read(SchoolServer.photo("C:c-diya")!!.inputStream())
        assertEquals("512x512", "${saved.width}x${saved.height}")
    }
}
