/*
 * Drives the push switch in settings, starting from a denied notification permission. Switching on
 * must request POST_NOTIFICATIONS and register this process's Firebase token under the father's
 * guardian id. The repository must also store the binding the server returns. Switching off must
 * delete the device on the server and replace the token.
 */
package `in`.norrabex.shardul.nativeapp

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.school.SchoolServer

class NotificationsJobTest : JobTest() {
    @Test fun switchingPushOnAsksPermissionRegistersTheTokenAndOffDeletesIt() {
        signIn()
        // JobTest grants this permission by default; denying it makes switching on go through the
        // request.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val scenario = launch()
        tap("આગળ વધો")
        tap("પછી") // the day's nudge
        compose.onNodeWithContentDescription("મારી પ્રોફાઇલ").performClick()
        tap("સેટિંગ્સ")
        tap("ફોન પર સૂચના")
        tap("ફોનની સૂચના સેટિંગ્સ")
        // The settings link must start the app notification settings screen. Reading
        // nextStartedActivity also removes that intent, so it does not get in the way of the next
        // check.
        scenario.onActivity { assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(it).nextStartedActivity.action) }
        tap("સૂચનાઓ ચાલુ કરો")
        scenario.onActivity { activity ->
            shadowOf(activity).nextStartedActivity // the system's permission prompt
            // The last permission request supplies the request code that the result must carry.
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // The grant is applied before the result is delivered, so a permission check inside
            // the callback sees it granted.
            @Suppress("DEPRECATION") activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        waitFor("સૂચનાઓ બંધ કરો")
        val device = SchoolServer.devices().getJSONObject(0)
        val token = FirebaseMessaging.getInstance().token.result
        // The first device row on the stub must hold the same token FirebaseMessaging hands out,
        // under the father's guardian id.
        assertEquals(token to "g-father", device.getString("token") to device.getString("guardianId"))
        // The repository must accept the server's binding, which shows it was stored locally.
        assertTrue("binding stored", runBlocking { ParentRepository.get(app).pushAllowed(device.getString("binding")) })

        tap("સૂચનાઓ બંધ કરો")
        waitFor("સૂચનાઓ ચાલુ કરો")
        // Switching off must send a DELETE to the devices endpoint and leave the stub with no
        // devices.
        assertTrue(SchoolServer.requests().contains("DELETE /api/parent/devices"))
        assertEquals(0, SchoolServer.devices().length())
        until { FirebaseMessaging.getInstance().token.result != token } // the old token was deleted
    }
}
