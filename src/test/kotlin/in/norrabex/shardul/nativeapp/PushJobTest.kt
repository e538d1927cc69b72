/*
 * Tests the push path from Firebase to the screen. SchoolMessagingService receives a new token or
 * a data message, and this queues unique WorkManager work. run releases that work and waits for it
 * to finish; the registration then reaches the stub, or a notification is posted. A posted
 * notification's content intent is launched through open.
 */
package `in`.norrabex.shardul.nativeapp

import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.school.SchoolServer

class PushJobTest : JobTest() {
    /**
     * Created on first use, after JobTest's setup has reset the singletons.
     */
    private val service by lazy { Robolectric.setupService(SchoolMessagingService::class.java) }
    private val notifications by lazy { shadowOf(app.getSystemService(NotificationManager::class.java)) }

    /** The father turns push on, as in the notifications job; returns the binding the server gave. */
    private fun pushOn(): String {
        signIn()
        runBlocking { ParentRepository.get(app).configurePush(true) }
        // The binding is taken from the first device row on the stub.
        return SchoolServer.devices().getJSONObject(0).getString("binding")
    }

    /** Lets WorkManager run the unique work [name] and waits until it has finished. */
    private fun run(name: String) {
        // A lambda, so each call re-reads the WorkInfo; single() requires exactly one work item
        // under the name.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single() }
        // Marks all constraints met, so the test WorkManager runs the request now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work().id)
        until { work().state.isFinished }
    }

    private fun deliver(binding: String, topic: String = "NOTICE") {
        // A data message with type, binding and topic, followed by the delivery work it queues.
        service.onMessageReceived(RemoteMessage(mapOf("type" to "SCHOOL_UPDATE", "binding" to binding, "topic" to topic), RemoteMessage.PRIORITY_HIGH))
        run("native-push-delivery")
    }

    private fun tapNotification(id: Int): Intent {
        val posted = notifications.getNotification(id)
        // The posted notification must use the app's school icon.
        assertEquals(R.drawable.ic_school_notification, posted.smallIcon.resId)
        // Returns the intent a tap would send, taken from the shadow PendingIntent.
        return shadowOf(posted.contentIntent).savedIntent
    }

    @Test fun aNewTokenIsRegisteredByPushRegistrationWorker() {
        pushOn()
        // The token is deleted and fetched again to get a new one, which is then handed to
        // onNewToken as Firebase would.
        FirebaseMessaging.getInstance().deleteToken()
        val token = FirebaseMessaging.getInstance().token.result
        service.onNewToken(token)
        run("native-push-registration")
        val devices = SchoolServer.devices()
        // The new registration is read from the last device row.
        val device = devices.getJSONObject(devices.length() - 1)
        assertEquals(token to "g-father", device.getString("token") to device.getString("guardianId"))
    }

    @Test fun aSchoolUpdatePostsTheSchoolNotificationWhoseTapOpensNotices() {
        deliver(pushOn())
        NotificationNudge.shown(app)
        // The intent comes from notification id 1 and is not a launcher intent, so open skips the
        // intro tap.
        open(tapNotification(1))
        waitFor("ન વાંચેલી · 2")
    }

    @Test fun aForeignBindingPostsNothingAndAFamilyRsvpOpensEvents() {
        val binding = pushOn()
        // A 64-character binding that the server never issued must post nothing.
        deliver("ab".repeat(32))
        assertEquals(0, notifications.size())
        deliver(binding, "FAMILY_RSVP")
        // Only the message with the stored binding posts a notification.
        assertEquals(1, notifications.size())
        NotificationNudge.shown(app)
        // The family RSVP notification is read under id 2, and its intent must open the events
        // view.
        open(tapNotification(2))
        waitFor("શાળાના કાર્યક્રમો અને તમારા પરિવારનો જવાબ")
    }
}
