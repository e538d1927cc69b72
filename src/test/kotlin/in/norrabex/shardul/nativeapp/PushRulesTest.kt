/*
 * Checks which push messages become queued delivery work. Each call starts the messaging service
 * under Robolectric, hands it one data message, and reads the unique delivery work from a test
 * WorkManager. Setup grants the notification permission and turns the stored push preference on,
 * so each assertion changes one condition at a time. No work is expected unless every condition
 * holds.
 */
package `in`.norrabex.shardul.nativeapp

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Sixty-four lowercase hex characters; the test shows that both its uppercase form and its
     * 63-character form are refused.
     */
    private val binding = "ab12".repeat(16)

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NativeDevices.preferences(app).edit().putBoolean("push", true).commit()
    }

    private fun deliveries(vararg data: Pair<String, String>): List<WorkInfo> {
        Robolectric.setupService(SchoolMessagingService::class.java)
            .onMessageReceived(RemoteMessage(mapOf(*data), RemoteMessage.PRIORITY_NORMAL))
        // The list covers all work queued under this unique name so far in the test, so every
        // rejected case before the last must leave it empty for the final count of one to hold.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("native-push-delivery").get()
    }

    @Test
    fun onlySchoolUpdatesWithAHexBindingOnAnEnabledDeviceAreDelivered() {
        assertEquals(0, deliveries("type" to "SCHOOL_UPDATE").size)
        assertEquals(0, deliveries("type" to "CHAT", "binding" to binding).size)
        assertEquals(0, deliveries("type" to "SCHOOL_UPDATE", "binding" to binding.uppercase()).size)
        assertEquals(0, deliveries("type" to "SCHOOL_UPDATE", "binding" to binding.drop(1)).size)
        NativeDevices.preferences(app).edit().putBoolean("push", false).commit()
        assertEquals(0, deliveries("type" to "SCHOOL_UPDATE", "binding" to binding).size)
        NativeDevices.preferences(app).edit().putBoolean("push", true).commit()
        // Permission is denied only after push is switched back on, so this case fails on the
        // permission alone.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(0, deliveries("type" to "SCHOOL_UPDATE", "binding" to binding).size)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(1, deliveries("type" to "SCHOOL_UPDATE", "binding" to binding).size)
    }
}
