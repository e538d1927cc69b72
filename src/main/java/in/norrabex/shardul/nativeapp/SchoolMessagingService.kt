/*
 * Forwards Firebase push events to WorkManager jobs, which do the actual network work. A new token
 * queues a registration job, and a school update queues a delivery job that carries the binding,
 * an expiry one hour ahead and a family-RSVP flag. Both jobs wait for a network connection.
 * Because they use REPLACE under fixed names, a newer event replaces a pending job of the same
 * kind.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SchoolMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        if (!NativeDevices.enabled(this)) return
        WorkManager.getInstance(this).enqueueUniqueWork(
            "native-push-registration",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<PushRegistrationWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build(),
        )
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val binding = message.data["binding"] ?: return
        // The message is dropped unless its type is SCHOOL_UPDATE, the binding is exactly 64
        // lowercase hex characters, and NativeDevices reports the device both enabled and
        // permitted.
        if (message.data["type"] != "SCHOOL_UPDATE" || !Regex("[a-f0-9]{64}").matches(binding) || !NativeDevices.enabled(this) || !NativeDevices.permitted(this)) return
        val delivery = OneTimeWorkRequestBuilder<PushDeliveryWorker>()
            .setInputData(workDataOf("binding" to binding, "expires" to System.currentTimeMillis() + 3_600_000, "familyRsvp" to (message.data["topic"] == "FAMILY_RSVP")))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        // Only high-priority messages ask to run expedited. Once the expedited quota is used up,
        // the job runs as ordinary work.
        if (message.priority == RemoteMessage.PRIORITY_HIGH) {
            delivery.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        }
        WorkManager.getInstance(this).enqueueUniqueWork("native-push-delivery", ExistingWorkPolicy.REPLACE, delivery.build())
    }
}
