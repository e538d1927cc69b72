package `in`.norrabex.shardul.nativeapp

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.hasTestTag
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.school.SchoolServer

class UpdateJobTest : JobTest() {
    private fun release(change: (org.json.JSONObject) -> Unit) = SchoolServer.withState { change(it.getJSONObject("release")) }

    private fun signed(): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature("5c4f"))) }

    @Test fun updateDownloadsPausesResumesVerifiesAndHandsTheFileToTheInstaller() {
        release { it.put("bytesPerSecond", 40_000) }
        val scenario = launch()
        tap("આગળ વધો")
        tap("વર્ઝન 0.13.16")
        waitFor("નવું વર્ઝન ઉપલબ્ધ છે.")
        waitFor("ઉપલબ્ધ: 0.13.17")
        tap("અપડેટ ડાઉનલોડ કરો")
        waitFor("KB/s")
        tap("થોભાવો")
        waitFor("ડાઉનલોડ રોક્યું છે.")
        val apk = SchoolServer.releaseApk()
        val file = File(app.filesDir, "updates").listFiles()!!.single()
        assertTrue(file.length() in 1 until apk.size)

        release { it.put("bytesPerSecond", 0) }
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signed()
        pm.setPackageArchiveInfo(file.absolutePath, PackageInfo().apply {
            packageName = app.packageName; longVersionCode = 49; versionName = "0.13.17"; signingInfo = signed()
        })
        pm.setCanRequestPackageInstalls(true)
        tap("ડાઉનલોડ ફરી ચાલુ કરો")
        waitFor("અધિકૃત અપડેટ ચકાસાયું.")
        assertArrayEquals(apk, file.readBytes())
        assertEquals(2, SchoolServer.requests().count { it == "GET /native-preview/shardul-native-preview-0.13.17.apk" })

        tap("અપડેટ ઇન્સ્ટોલ કરો")
        scenario.onActivity {
            val install = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
            assertEquals("content://${app.packageName}.updates/updates/${file.name}", install.data.toString())
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    @Test fun aReleaseRequiringANewerBuildShowsOnlyTheUpdateRequiredScreen() {
        release { it.put("minimumBuild", 49) }
        signIn()
        open()
        until { compose.onAllNodes(hasTestTag("update-required")).fetchSemanticsNodes().isNotEmpty() }
        waitFor("ઉપલબ્ધ: 0.13.17")
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("રાજેશ", substring = true)).fetchSemanticsNodes().isEmpty())
    }
}
